package hashtagsservice

import io.reactivex.Single
import retrofit2.http.GET
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem

/** The hashtags part of the backend. */
interface HashtagsService {
    /** The hashtags that the member follows. */
    @GET("/api/v1/hashtags/following")
    fun followedHashtags(): Single<HashtagsResponse>

    class HashtagsResponse(val hashtags: List<HashtagItem> = emptyList())
}
