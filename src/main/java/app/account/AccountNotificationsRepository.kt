package app.account

import javax.inject.Inject
import javax.inject.Singleton

/** The member's unread notifications, counted by group. */
interface AccountNotificationsRepository {
    /** Forgets every unread notification, as at log-out. */
    fun clearNotifications()
}

@Singleton
class AccountNotificationsRepositoryImpl @Inject constructor() : AccountNotificationsRepository {
    private val unreadByGroup = mutableMapOf<String, Int>()

    @Synchronized
    override fun clearNotifications() = unreadByGroup.clear()
}
