package pubnub

import io.reactivex.Observable

/**
 * The key that lets staff publish on the realtime channels. The backend gives it to verified staff
 * only; it is kept once fetched.
 */
interface PubNubRepository {
    fun publishKey(): String?

    fun cachedPublishKey(): String? = publishKey()

    fun getPubNubPublishKey(): Observable<String>
}
