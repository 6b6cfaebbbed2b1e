package app.comments

import app.comments.input.CommentViewModel

/**
 * Composer callbacks layered over CommentBase's edit and reply calls.
 */
interface CommentCallbacks : CommentBase {
    fun bindPost(viewModel: CommentViewModel)
    fun isPosting(): Boolean
    fun cancel()
    fun showMessage(message: String?, ok: Boolean)
    fun getCommentId(): Long
    fun bindComment(viewModel: CommentViewModel)

    /** Loads the replies to the comment into the list. */
    fun loadReplies(viewModel: CommentViewModel) {}

    /** Whether comments are open under the post (the comments' view model's name for [isPosting]). */
    fun onRepliesVisible(): Boolean = isPosting()

    /** The composer gave up on the comment (a plan is needed): the comments load again. */
    fun dismiss() = cancel()

    /** A comment is being edited. */
    fun onCommentEdit(comment: CommentViewModel) {}
}
