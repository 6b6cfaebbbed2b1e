package app.account

import uk.co.valroro.disciple.core.repository.account.model.entity.UserNotifications
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import com.google.gson.Gson
import messagingservice.MessagingService
import startup.StartupRepository
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.deeplink.DeepLinkRequestType

/** The member's unread notifications, counted by group. */
interface AccountNotificationsRepository {
    /** Forgets every unread notification, as at log-out. */
    fun clearNotifications()

    /** Whether a screen listens for notifications, which then go to it rather than to the system. */
    fun hasObservers(): Boolean

    /** Hands a push message to the screens that listen. */
    fun post(arguments: DeepLinkArguments)

    /** The push messages that come while a screen listens. */
    fun notifications(): Observable<DeepLinkArguments>

    /** Loads the member's unread notifications again, counted by group. */
    fun refresh()

    fun clear() = clearNotifications()

    /** The push messages of new private messages, by conversation. */
    fun observeNewMessages(): Observable<NewMessage> =
        notifications().filter { it.type == DeepLinkRequestType.MESSAGES }
            .map { NewMessage(it.link.orEmpty().substringAfter("/messages/", "").substringBefore('/')) }

    /** The deep link of what the member has open, such as the conversation on screen. */
    fun activeDeepLink(): ActiveDeepLink

    /** The member's unread posts by wall and unread messages, loaded now. */
    fun observeUserNotifications(): Observable<UserNotifications>

    /** The member has seen the wall's posts. */
    fun markWallRead(wallId: String?)

    /** The member opened the group [groupKey]: its unread notifications are seen. */
    fun onGroupOpened(groupKey: String)

    class NewMessage(val conversationId: String)

    class ActiveDeepLink {
        @Volatile var arguments: DeepLinkArguments? = null
            private set

        fun update(arguments: DeepLinkArguments) {
            this.arguments = arguments
        }
    }
}

/**
 * The counts come with the start-up family of calls ([StartupRepository]); the screens that listen
 * get the push messages by [post]. ServiceModule also hands it the realtime messaging, its Gson and
 * the configuration, which nothing here needs.
 */
class AccountNotificationsRepositoryImpl(
    messagingService: MessagingService,
    gson: Gson,
    appRepository: AppRepository,
    private val startupRepository: StartupRepository
) : AccountNotificationsRepository {
    private val unreadByGroup = mutableMapOf<String, Int>()

    private val notifications = PublishSubject.create<DeepLinkArguments>()

    private val activeDeepLink = AccountNotificationsRepository.ActiveDeepLink()

    override fun activeDeepLink() = activeDeepLink

    @Synchronized
    override fun clearNotifications() = unreadByGroup.clear()

    override fun hasObservers() = notifications.hasObservers()

    override fun post(arguments: DeepLinkArguments) = notifications.onNext(arguments)

    override fun notifications(): Observable<DeepLinkArguments> = notifications

    override fun refresh() {
        startupRepository.notificationCounts().subscribeOn(Schedulers.io()).subscribeBy(onError = { Timber.w(it) }) { counts ->
            synchronized(this) {
                unreadByGroup.clear()
                unreadByGroup.putAll(counts.groups?.counts.orEmpty())
            }
        }
    }

    override fun observeUserNotifications(): Observable<UserNotifications> = startupRepository.notificationCounts().toObservable()

    @Synchronized
    override fun onGroupOpened(groupKey: String) {
        unreadByGroup.remove(groupKey)
    }

    override fun markWallRead(wallId: String?) {
        wallId ?: return
        startupRepository.markWallRead(wallId).subscribeOn(Schedulers.io()).subscribeBy(onError = { Timber.w(it) })
    }
}
