/*
 * Keeps each key a fetch emits for publishKey(), which returns null until one arrives.
 */
package pubnub

import io.reactivex.Observable

class PubNubRepositoryImpl(private val pubNubService: PubNubService) : PubNubRepository {
    @Volatile
    private var publishKey: String? = null

    override fun publishKey(): String? = publishKey

    /**
     * A missing key is stored as an empty string.
     */
    override fun getPubNubPublishKey(): Observable<String> =
        pubNubService.publishKey().map { it.publishKey.orEmpty() }.doOnNext { publishKey = it }
}
