package posts

import app.posts.ReportPostRequest
import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Single
import model.CommentResult
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import uk.co.valroro.disciple.core.service.posts.dto.CreatePostRequestDto
import uk.co.valroro.disciple.core.service.posts.dto.CreatePostResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.LikesResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.PollVoteResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.VotesResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.PostResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.PostShareLinkResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.PostsResponseDto

/**
 * The backend's posts. Each post comes marked for the member: whether they liked it and which of
 * its poll's answers they voted for. Lists come a page at a time, newest first.
 */
interface PostsService {
    /** The posts of a list (a wall, a group, ...) that match [search], in the order [sort] names ("hottest" or "recent"; none: the newest first). */
    @GET("/api/v1/{list}/{id}/posts")
    fun listPosts(@Path("list") list: String, @Path("id") id: String, @Query("search") search: String, @Query("page") page: Int?, @Query("sort") sort: String? = null): Single<PostsResponseDto>

    /** The member's feed: the posts of every wall that they follow. */
    /** A wall's posts in the order asked for ("hottest" or "recent"), of one kind of media if [assetType] names one. */
    @GET("/api/v1/walls/{id}/posts")
    fun wallPosts(@Path("id") wall: String, @Query("sort") sort: String, @Query("asset_type") assetType: String): Single<PostsResponseDto>

    /** The next page of a list, at the address that the page before gave. */
    @GET
    fun page(@Url url: String): Single<PostsResponseDto>

    /** Which of the given posts (or comments) the member liked. */
    @GET("/api/v1/likes")
    fun likes(@Query("likeable_type") likeableType: String, @Query("ids[]") ids: List<Long>): Single<LikesResponseDto>

    /** Which of the given poll answers the member voted for. */
    @GET("/api/v1/poll_votes")
    fun pollVotes(@Query("question_ids[]") ids: List<Long>): Single<VotesResponseDto>

    @POST("/api/v1/posts")
    fun create(@Body post: CreatePostRequestDto): Single<CreatePostResponseDto>

    @PATCH("/api/v1/posts/{id}")
    fun update(@Path("id") id: String, @Body post: CreatePostRequestDto): Single<CreatePostResponseDto>

    @GET("/api/v1/feed")
    fun oneFeed(): Single<PostsResponseDto>

    @GET("/api/v1/hashtags/{tag}/posts")
    fun hashtagPosts(@Path("tag") tag: String): Single<PostsResponseDto>

    @GET("/api/v1/users/{id}/posts")
    fun userPosts(@Path("id") userId: String, @Query("page") page: Int?): Single<PostsResponseDto>

    @GET("/api/v1/posts/{id}")
    fun post(@Path("id") id: String): Single<PostResponseDto>

    @POST("/api/v1/posts/{id}/likes")
    fun like(@Path("id") id: String): Single<PostResponseDto>

    @DELETE("/api/v1/posts/{id}/likes")
    fun unlike(@Path("id") id: String): Single<PostResponseDto>

    @POST("/api/v1/poll_questions/{id}/votes")
    fun vote(@Path("id") questionId: Long): Single<PollVoteResponseDto>

    /** Whether the member turned off the notifications of the post's comments. */
    @GET("/api/v1/posts/{id}/notification_block")
    fun notificationBlock(@Path("id") id: String): Single<NotificationBlockDto>

    @POST("/api/v1/posts/{id}/notification_block")
    fun createNotificationBlock(@Path("id") id: String): Completable

    @DELETE("/api/v1/posts/{id}/notification_block")
    fun deleteNotificationBlock(@Path("id") id: String): Completable

    @POST("/api/v1/posts/{id}/share_links")
    fun shareLink(@Path("id") id: String): Single<PostShareLinkResponseDto>

    @PATCH("/api/v1/posts/{id}")
    fun edit(@Path("id") id: String, @Body post: EditPostDto): Single<PostResponseDto>

    /** Everything on the member's walls counts as read. */
    @POST("/api/v1/posts/read")
    fun markRead(): Completable

    @DELETE("/api/v1/posts/{id}")
    fun delete(@Path("id") id: String): Completable

    @POST("/api/v1/posts/{id}/reports")
    fun report(@Path("id") id: String, @Body report: ReportPostRequest): Single<CommentResult>

    class NotificationBlockDto(val blocked: Boolean = false)

    class EditPostDto(val content: String)
}
