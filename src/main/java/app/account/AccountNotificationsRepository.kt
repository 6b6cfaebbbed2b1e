package app.account

import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import javax.inject.Singleton

/** The member's unread notifications, counted by group. */
interface AccountNotificationsRepository {
    /** Forgets every unread notification, as at log-out. */
    fun clearNotifications()

    /** Whether a screen listens for notifications, which then go to it rather than to the system. */
    fun hasObservers(): Boolean

    /** Hands a push message to the screens that listen. */
    fun post(arguments: DeepLinkArguments)
}

@Singleton
class AccountNotificationsRepositoryImpl @Inject constructor() : AccountNotificationsRepository {
    private val unreadByGroup = mutableMapOf<String, Int>()

    private val notifications = PublishSubject.create<DeepLinkArguments>()

    @Synchronized
    override fun clearNotifications() = unreadByGroup.clear()

    override fun hasObservers() = notifications.hasObservers()

    override fun post(arguments: DeepLinkArguments) = notifications.onNext(arguments)
}
