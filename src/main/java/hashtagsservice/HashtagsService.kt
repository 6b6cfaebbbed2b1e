package hashtagsservice

import io.reactivex.Single
import retrofit2.http.GET
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem

/** The hashtags part of the backend. */
interface HashtagsService {
    /** The hashtags that the member follows. */
    @GET("/api/v1/hashtags/following")
    fun followedHashtags(): Single<HashtagsResponse>

    /** The posts' hashtags that begin with [query] (all of them for an empty one). */
    @GET("/api/v1/hashtags")
    fun search(@retrofit2.http.Query("query") query: String): Single<HashtagsResponse>

    @retrofit2.http.POST("/api/v1/hashtags/following")
    fun follow(@retrofit2.http.Query("text") text: String): io.reactivex.Completable

    @retrofit2.http.DELETE("/api/v1/hashtags/following")
    fun unfollow(@retrofit2.http.Query("text") text: String): io.reactivex.Completable

    class HashtagsResponse(val hashtags: List<HashtagItem> = emptyList())
}
