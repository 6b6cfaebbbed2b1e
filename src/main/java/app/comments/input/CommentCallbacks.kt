/*
 * Declares the events a comment row reports to its host, on top of the image and segment events it
 * inherits from ImageCallbacks and SegmentListener.
 */
package app.comments.input

import androidx.fragment.app.FragmentActivity

import app.link.CommentLinkState

import app.model.SegmentListener

import dotmenu.DotMenuViewModel
import dotmenu.MenuItem2

interface CommentCallbacks : ImageCallbacks, SegmentListener {
    fun onCommentLikeToggle(viewModel: CommentViewModel, updatedState: Boolean)
    fun onCommentOpen(viewModel: CommentViewModel)
    /**
     * isMine is nullable, so implementers must handle an unknown ownership as well as true and
     * false.
     */
    fun onCommentShare(
        initiator: FragmentActivity,
        vm: CommentViewModel,
        dotMenuVm: DotMenuViewModel,
        shareMenuVm: MenuItem2,
        isMine: Boolean?,
        avatar: IntArray
    )

    fun onCommentRemoved(commentId: Long)
    fun onCommentAction(vm: CommentViewModel, linkState: CommentLinkState)
    fun onCommentEdit(vm: CommentViewModel)
    fun onCommentReaction(vm: CommentViewModel, reaction: DotMenuViewModel)

    /** The comment's replies were asked for. */
    fun onRepliesRequested(vm: CommentViewModel) {}
}
