/*
 * Holds the notification centre's state for its screen and runs loads and read-marking through the
 * activities repository. Each call subscribes to a repository stream and adds the subscription to
 * one CompositeDisposable, which is emptied when the ViewModel is cleared. Results land in three
 * LiveData fields: the list, a flag for a finished mark-all, and a flag for a failed load. Marking
 * one item read triggers a reload, while marking all only raises its flag.
 */
package app.notifications

import either.getOrThrow
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import resource.Resource
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import uk.co.valroro.disciple.core.repository.activities.ActivitiesRepository
import io.reactivex.disposables.CompositeDisposable
import uk.co.valroro.disciple.core.repository.activities.model.NotificationActivity

class NotificationCentreViewModel(
    private val activitiesRepository: ActivitiesRepository
) : ViewModel() {

    private val disposables = CompositeDisposable()

    val activities = MutableLiveData<Resource<NotificationActivity>>()
    val allReadSucceeded = MutableLiveData<Boolean>()
    val refreshFailed = MutableLiveData<Boolean>()

    fun markAsRead(activityId: String) {
        activitiesRepository.markAsRead(activityId)
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { refresh() }
            ).addTo(disposables)
    }

    fun markAllAsRead() {
        activitiesRepository.markAllAsRead()
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = {
                    allReadSucceeded.value = true
                }
            ).addTo(disposables)
    }

    fun refresh() {
        activitiesRepository
            .notificationActivities
            .map { it.getOrThrow() }
            .subscribeBy(
                onError = {
                    Log.e("NotificationCentreFragmentVM", "refresh", it)
                    refreshFailed.value = true
                },
                onNext = { activities.value = Resource.Success(it) }
            ).addTo(disposables)
    }

    /** Loads the list when the screen's view is ready, unless it has it already. */
    fun onViewReady() {
        if (activities.value == null) refresh()
    }

    /** The screen has shown a refreshed list: from now on it is the loaded one. */
    fun onRefreshed() {
        // Only the wrapper changes, from whatever state it had to Loaded with the same data; with
        // no value yet, nothing happens.
        activities.value?.let { activities.value = Resource.Loaded(it.data) }
    }

    fun notifyRefreshFailed() {
        refreshFailed.value = true
    }

    override fun onCleared() {
        disposables.clear()
    }

    companion object

}
