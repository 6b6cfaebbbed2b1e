/*
 * Fetches mention and hashtag suggestions from two backend endpoints through a Retrofit service
 * that is built once per instance. Each response object is then unwrapped into its bare list, so
 * callers never see the DTO wrappers.
 */
package uk.co.valroro.disciple.core.repository.mentions

import io.reactivex.Single
import mentions.MentionsRepository
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.service.posts.dto.HashtagDto
import javax.inject.Inject

/** The backend's search of the members (other than the writer) and hashtags that start with a query. */
class MentionsRepositoryImpl @Inject constructor(retrofit: Retrofit) : MentionsRepository {

    interface MentionsService {
        /**
         * The typed query and the writer's id both go in the query string, URL-encoded by
         * Retrofit.
         */
        @GET("/api/v1/mentions/users")
        fun users(@Query("query") query: String, @Query("user_id") userId: String): Single<UsersDto>

        @GET("/api/v1/hashtags")
        fun hashtags(@Query("query") query: String): Single<HashtagsDto>
    }

    class UsersDto(val users: List<Friend> = emptyList())

    class HashtagsDto(val hashtags: List<HashtagDto> = emptyList())

    /**
     * Built from whatever base URL and converters the injected Retrofit carries.
     */
    private val service = retrofit.create(MentionsService::class.java)

    /**
     * map only unwraps a successful response; a failed request passes through it and reaches the
     * subscriber as an error.
     */
    override fun searchUsers(query: String, currentUserId: String): Single<List<Friend>> = service.users(query, currentUserId).map { it.users }

    override fun searchHashtags(query: String): Single<List<HashtagDto>> = service.hashtags(query).map { it.hashtags }
}
