package app.post

import android.content.Context
import androidx.lifecycle.v_2
import app.disposables.Disposer
import app.host.CommentHost
import app.host.CommentHost.HostMessage
import app.posts.PostRepository
import app.result.Result
import uk.co.valroro.lippert.R

class PostMuteActions(
    private val context: Context,
    private val requestTrash: Disposer,
    private val postsRepository: PostRepository,
    override val message: v_2<HostMessage>
) : CommentHost {

    fun toggleMute(postId: String, isMuted: Boolean?) {
        // Only a known true unmutes, so false and an unknown null state both create a block.
        when (isMuted) {
            true -> {
                postsRepository
                        .deletePostNotificationBlock(postId)
                        .u0(oe.a_2.c())
                        .g0(rd.a_2.a())
                        .q0({ showUnmuteSuccess(it) },
                                { handleUnmuteError(it) })
            }
            else -> {
                postsRepository
                        .createPostNotificationBlock(postId)
                        .u0(oe.a_2.c())
                        .g0(rd.a_2.a())
                        .q0({ showMuteSuccess(it) },
                                { handleMuteError(it) })
            }
        }.apply {
            // The when is an expression, so whichever request was started is the one registered
            // here.
            requestTrash.addDisposables(this)
        }
    }

    private fun showUnmuteSuccess(result: Result<String>) = handleResult(result) {
        context.getString(R.string.success_unmute).also(::showMessage)
    }

    /**
     * Errors go to the shared handler with no extra cleanup.
     */
    private fun handleUnmuteError(e: Throwable) = handleError(e) { }

    private fun showMuteSuccess(result: Result<String>) = handleResult(result) {
        context.getString(R.string.success_mute).also(::showMessage)
    }

    private fun handleMuteError(e: Throwable) = handleError(e) { }
}
