/*
 * A comment host that opens a post's comments by handing the numeric post id to a supplied
 * callback, always with the POST_UPDATED origin.
 */
package app.post

import androidx.lifecycle.MutableLiveData
import app.comments.CommentOrigin
import app.host.CommentHost
import app.host.CommentHost.HostMessage

class PostCommentOpener(
        private val onOpenComment: (postId: Long, isFromProfile: Boolean, origin: CommentOrigin) -> Unit,
        override val message: MutableLiveData<HostMessage>
) : CommentHost {

    fun openComment(postId: String, goToEnd: Boolean) {
        // toLong throws NumberFormatException when postId is not a decimal number.
        onOpenComment(postId.toLong(), goToEnd, CommentOrigin.POST_UPDATED)
    }
}
