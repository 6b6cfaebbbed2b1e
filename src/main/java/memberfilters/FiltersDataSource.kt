package memberfilters

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.host.CommentHost
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.http.GET
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.service.members.dto.FieldOption

/** A profile field that the members directory filters by, its options, and the ones that the member chose. */
class FilterOption(val id: String = "", val title: String? = null, val options: List<FieldOption> = emptyList(), val multiselect: Boolean = true) {
    var selected: List<FieldOption> = emptyList()
}

/**
 * The members directory's filters, shared by the directory and its filters screen: the community's profile fields
 * with the member's choices. What the filters screen changes is kept once applied, and set back when it is left
 * without applying.
 */
@Singleton
class FiltersDataSource @Inject constructor(retrofit: Retrofit) {
    private val api = retrofit.create(Api::class.java)
    private val filters = MutableLiveData<List<FilterOption>>(emptyList())
    @Volatile private var current: List<FilterOption> = emptyList()
    private var applied: Map<String, List<FieldOption>> = emptyMap()

    fun filters(): LiveData<List<FilterOption>> = filters

    fun getFilters(): List<FilterOption> = current

    fun setFilters(filters: List<FilterOption>) {
        current = filters
        this.filters.postValue(filters)
    }

    fun isLoaded() = current.isNotEmpty()

    /** Loads the fields; a failure goes to [host]. */
    fun load(host: CommentHost): Disposable = api.filters().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe({ setFilters(it); markApplied() }, { host.showError(BasicError(it)) })

    /** The filters shown again, as they stand: what changes from here on can be discarded. */
    fun refresh() {
        setFilters(current)
        markApplied()
    }

    fun selectedCount() = current.sumOf { it.selected.size }

    fun canClear() = selectedCount() > 0

    fun canApply() = current.any { it.selected != applied[it.id].orEmpty() }

    fun clearSelection() = current.forEach { it.selected = emptyList() }

    fun discardChanges() = current.forEach { it.selected = applied[it.id].orEmpty() }

    fun clear() = setFilters(emptyList())

    private fun markApplied() {
        applied = current.associate { it.id to it.selected }
    }

    interface Api {
        @GET("/api/v1/members/filters")
        fun filters(): Single<List<FilterOption>>
    }
}
