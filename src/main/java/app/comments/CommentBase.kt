package app.comments

import android.view.ViewGroup
import app.comment.WallItem
import app.comments.input.NextCommentsViewModel
import app.comments.input.NextRepliesViewModel
import media.Media

/**
 * Who writes comments: the composer (AddCommentFragment) edits a comment or replies to one, and the
 * comments' view model hands both on to it. Each side overrides one name of each pair; the other
 * name reaches it.
 */
interface CommentBase {
    fun editComment(postId: String?, commentId: String, text: CharSequence?, mentions: List<Long>): Unit = onCommentPosted(postId, commentId, text, mentions)
    fun onCommentPosted(parentId: String?, commentId: String, text: CharSequence?, mentions: List<Long>): Unit = editComment(parentId, commentId, text, mentions)
    fun replyToComment(text: String?, postId: Long, commentId: Long, author: String): Unit = onCommentAuthorClicked(text, postId, commentId, author)
    fun onCommentAuthorClicked(firstName: String?, authorId: Long, commentId: Long, author: String): Unit = replyToComment(firstName, authorId, commentId, author)
    fun setReplyTarget(parentId: String?, postId: Long, commentId: Long, author: String): Unit = replyToComment(parentId, postId, commentId, author)
}

/** What the comment rows' presenter asks of the comments screen. */
typealias CommentController = CommentCallbacks

/** The comment rows' presenter (CommentWidgetPresenter) as the comments' view model makes it. */
typealias CommentItemBinder = CommentWidgetPresenter

/** After a plan is bought for the post: the comments load again. */
class CommentControllerCallback(private val controller: CommentController) : () -> Unit {
    override fun invoke() = controller.cancel()
}

/** The comments list's rows and the comment picked out (edited, or asked for). */
class CommentsState(val items: List<WallItem>, val selectedId: String?)

/** A picture, video or GIF that the composer attaches to a comment; it draws its thumbnail. */
interface Attachment {
    fun mediaType(): Media.MediaType
    val type: Media.MediaType get() = mediaType()
    fun render(mediaThumb: ViewGroup): Unit = bindThumbnail(mediaThumb)
    fun bindThumbnail(mediaThumb: ViewGroup): Unit = render(mediaThumb)
}

/** The load-more rows start idle. */
fun NextCommentsViewModel.update() = resetLoading()
fun NextRepliesViewModel.update() = resetLoading()
