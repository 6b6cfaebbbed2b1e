package app.groups.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import groups.GroupsRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import resource.Resource
import timber.log.Timber
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupListEntry

/** The groups dashboard's list: the community's groups as the repository last loaded them. */
class GroupsViewModel(private val groupsRepository: GroupsRepository) : ViewModel() {
    val groupsLiveData = MutableLiveData<Resource<GroupListEntry>>()

    private val disposables = CompositeDisposable()
    private var updates = CompositeDisposable()

    /** Loads the groups unless they are loaded already. */
    fun loadGroups() {
        if (groupsLiveData.value == null) refreshGroups()
    }

    fun refreshGroups() {
        groupsRepository.fetchGroups().addTo(disposables)
    }

    /** Shows each list that the repository loads, until the view model is cleared. */
    fun subscribeToUpdates() {
        updates.clear()
        groupsRepository.groupsListSubject()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = Timber::w) { groupsLiveData.value = it }
            .addTo(updates)
    }

    override fun onCleared() {
        disposables.dispose()
        updates.dispose()
    }
}
