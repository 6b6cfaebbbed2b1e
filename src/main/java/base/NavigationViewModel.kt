package base

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import either.fromRight
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import timber.log.Timber
import uk.co.valroro.disciple.core.repository.activities.ActivitiesRepository
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.lippert.R

/** The home shell's bottom bar: whether its messages tab shows, and the counts on its badges. */
class NavigationViewModel @Inject constructor(
    private val appRepository: AppRepository,
    private val activitiesRepository: ActivitiesRepository
) : ViewModel() {
    private val messages = MutableLiveData(0)
    private val notifications = MutableLiveData(0)
    private val disposables = CompositeDisposable()

    val isMessagesEnabled: Boolean get() = appRepository.isMessagingEnabled()

    /** The unread conversations. */
    fun messagesCount(): LiveData<Int> = messages

    /** The notification centre's activities that the member has not seen. */
    fun notificationsCount(): LiveData<Int> = notifications

    /** The home tab's first screen, with its arguments. */
    fun lastNavigation(): Pair<Int, Bundle?> = R.id.navigation_home to null

    fun setBadgeCount(count: Int) {
        messages.value = count
    }

    /** Counts the unseen activities again. */
    fun refresh() {
        disposables.add(activitiesRepository.notificationActivities.subscribe(
            { answer -> answer.fromRight()?.let { activities -> notifications.value = activities.count { !it.seen } } },
            { Timber.w(it) }))
    }

    override fun onCleared() = disposables.clear()
}
