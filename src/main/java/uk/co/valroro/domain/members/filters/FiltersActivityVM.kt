/*
 * Starts the filters data source for the filters screen: the first call subscribes through load,
 * passing this view model as the CommentHost, and later calls only refresh. One Disposable holds
 * that load subscription, which is disposed when the view model is cleared.
 */
package uk.co.valroro.domain.members.filters

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import memberfilters.FiltersDataSource
import app.host.CommentHost
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class FiltersActivityVM @Inject constructor(private val filtersDataSource: FiltersDataSource) : ViewModel(),
    CommentHost {
    /**
     * Starts out already disposed, so calling dispose before any load is harmless.
     */
    private var disposable: Disposable = Disposables.disposed()
    private val messageLiveData = MutableLiveData<CommentHost.HostMessage>()

    fun refreshFilters() {
        if (!filtersDataSource.isLoaded()) {
            subscribeFilters()
        } else {
            filtersDataSource.refresh()
        }
    }

    override val message: MutableLiveData<CommentHost.HostMessage>
        get() = messageLiveData

    override fun onCleared() {
        disposable.dispose()
    }

    private fun subscribeFilters() {
        // Any previous subscription is disposed before it is replaced, so at most one load stays
        // active.
        disposable.dispose()
        this.disposable = filtersDataSource.load(
            this
        )
    }
}
