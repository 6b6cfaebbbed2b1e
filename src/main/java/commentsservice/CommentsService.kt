package commentsservice

import comments.Comment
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
import requests.UploadTokenDraft

/** The backend's comments on posts and articles ({asset} is "posts" or "articles"), with their replies. */
interface CommentsService {
    @GET("/api/v1/{asset}/{id}/comments")
    fun comments(@Path("asset") asset: String, @Path("id") id: String, @Query("around") around: String?): Single<CommentsPageDto>

    @GET
    fun page(@Url url: String): Single<CommentsPageDto>

    @GET("/api/v1/comments/{id}/replies")
    fun replies(@Path("id") commentId: String): Single<CommentsPageDto>

    @POST("/api/v1/{asset}/{id}/comments")
    fun create(@Path("asset") asset: String, @Path("id") id: String, @Body comment: CommentRequestDto): Single<CommentDto>

    @PATCH("/api/v1/comments/{id}")
    fun edit(@Path("id") commentId: String, @Body comment: CommentRequestDto): Single<CommentDto>

    @DELETE("/api/v1/comments/{id}")
    fun delete(@Path("id") commentId: String): Completable

    @POST("/api/v1/comments/{id}/likes")
    fun like(@Path("id") commentId: String): Single<CommentDto>

    @DELETE("/api/v1/comments/{id}/likes")
    fun unlike(@Path("id") commentId: String): Single<CommentDto>

    @POST("/api/v1/comments/{id}/reports")
    fun report(@Path("id") commentId: String, @Body report: ReportCommentDto): Single<CommentResult>
}

/** A page of comments (or of one comment's replies), oldest first; next and previous name the pages beside it. */
class CommentsPageDto(val comments: List<Comment> = emptyList(), val next: String? = null, val previous: String? = null,
                      @com.google.gson.annotations.SerializedName("next_count") val nextCount: Int = 0,
                      @com.google.gson.annotations.SerializedName("previous_count") val previousCount: Int = 0)

class CommentDto(val comment: Comment)

/** A comment or edit as sent: the composer's draft, the comment it replies to, and the uploads' ids. */
class CommentRequestDto(val comment: UploadTokenDraft, @com.google.gson.annotations.SerializedName("parent_id") val parentId: String?,
                        @com.google.gson.annotations.SerializedName("upload_ids") val uploadIds: List<String> = emptyList())

class ReportCommentDto(val reason: String, @com.google.gson.annotations.SerializedName("with_username") val withUsername: Boolean)
