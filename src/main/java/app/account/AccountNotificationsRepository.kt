package app.account

import uk.co.valroro.disciple.core.repository.account.model.entity.UserNotifications
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import retrofit2.Retrofit
import retrofit2.http.GET
import timber.log.Timber
import javax.inject.Inject
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.deeplink.DeepLinkRequestType
import javax.inject.Singleton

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

@Singleton
class AccountNotificationsRepositoryImpl @Inject constructor(retrofit: Retrofit) : AccountNotificationsRepository {
    private val api = retrofit.create(Api::class.java)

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
        api.counts().subscribeOn(Schedulers.io()).subscribeBy(onError = { Timber.w(it) }) { counts ->
            synchronized(this) {
                unreadByGroup.clear()
                unreadByGroup.putAll(counts.groups.orEmpty())
            }
        }
    }

    override fun observeUserNotifications(): Observable<UserNotifications> = api.userNotifications().toObservable()

    @Synchronized
    override fun onGroupOpened(groupKey: String) {
        unreadByGroup.remove(groupKey)
    }

    override fun markWallRead(wallId: String?) {
        wallId ?: return
        api.markWallRead(wallId).subscribeOn(Schedulers.io()).subscribeBy(onError = { Timber.w(it) })
    }

    interface Api {
        @GET("/api/v1/notifications/counts")
        fun counts(): Single<CountsDto>

        @GET("/api/v1/notifications/counts")
        fun userNotifications(): Single<UserNotifications>

        @retrofit2.http.DELETE("/api/v1/notifications/counts/walls/{wallId}")
        fun markWallRead(@retrofit2.http.Path("wallId") wallId: String): io.reactivex.Completable
    }

    class CountsDto(val groups: Map<String, Int>?)
}
