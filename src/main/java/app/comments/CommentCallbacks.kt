package app.comments

import app.comments.input.CommentViewModel

/**
 * Composer callbacks layered over CommentBase's edit and reply calls.
 */
interface CommentCallbacks : CommentBase {
    fun bindPost(viewModel: CommentViewModel)
    fun isPosting(): Boolean
    fun cancel()
    fun showMessage(message: String, ok: Boolean)
    fun getCommentId(): Long
    fun bindComment(viewModel: CommentViewModel)
}
