package app.comments.repository

import comments.Comment
import either.Either
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import model.CommentResult
import requests.UploadTokenDraft
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import upload.UploadListener

/**
 * The comments of one post or article at a time: loads pages of comments and of replies into one
 * list (comments(): the post, its comments in order, each followed by its replies shown, and the
 * rows that load more), and sends a member's comments, replies, edits, likes, deletions and reports.
 */
interface CommentsRepositoryV2 {
    fun comments(): Observable<CommentsResult>
    fun loading(): Observable<Boolean>
    fun onError(): Observable<Throwable>

    fun loadComments(postId: String, refresh: Boolean): Disposable
    fun loadArticleComments(articleId: String): Disposable
    fun loadCommentsAround(postId: String, commentId: String): Disposable
    fun loadPreviousComments(): Disposable
    fun loadNextComments(): Disposable
    fun loadNextReplies(commentId: String, cursor: String): Disposable

    /** Marks the comment as the one being edited (the list's selected comment). */
    fun editComment(commentId: String)
    fun addComment(comment: Comment)
    fun updateComment(comment: Comment)

    fun create(asset: String, assetId: String, parentId: String?, token: UploadTokenDraft, files: List<UploadMediaFile>, callback: UploadListener): Observable<Either<BasicError, CommentAnswer>>
    fun edit(commentId: String, token: UploadTokenDraft, isReply: Boolean): Observable<Either<BasicError, CommentAnswer>>
    fun likeComment(commentId: String, like: Boolean): Observable<Either<BasicError, LikeAnswer>>
    fun deleteComment(commentId: String): Observable<Either<BasicError, String>>
    fun deleteReply(commentId: String, parentId: String): Disposable
    fun reportComment(request: ReportCommentRequest): Observable<Either<BasicError, CommentResult>>
}

/** What comments() gives: the rows in order and the comment to pick out (edited or asked for). */
class CommentsResult(val items: List<CommentListItem>, val selectedId: String?)

/** A row of the comments list. */
sealed class CommentListItem {
    class Post(val post: app.posts.WallPost) : CommentListItem()
    class Comment(val comment: comments.Comment, val repliesCursor: String?, val visibleReplies: Int, val hasMoreReplies: Boolean) : CommentListItem()
    class NextReplies(val commentId: String, val count: Int, val cursor: String) : CommentListItem()
    class NextComments(val count: Int) : CommentListItem()
    class PreviousComments(val count: Int) : CommentListItem()
}

/** A comment as the backend answers a new one or an edit. */
class CommentAnswer(val comment: Comment)

/** A comment's likes once the member's like is counted. */
class LikeAnswer(val likeCount: Int)

/** A member's report of a comment: why, which, and whether their name goes with it. */
class ReportCommentRequest(val reason: String, val commentId: String, val withUsername: Boolean, val replyTo: String? = null) {
    fun isReply() = replyTo != null
}
