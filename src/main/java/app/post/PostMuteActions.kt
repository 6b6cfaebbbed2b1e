/*
 * Toggles whether notifications for a post are muted by removing or creating a notification block
 * on the IO scheduler, with results handled on the main thread. The when expression yields the
 * Disposable from whichever branch ran, and that one subscription is registered with requestTrash.
 * A successful result shows a localized confirmation through showMessage. Stream errors go to
 * handleError with no extra cleanup.
 */
package app.post

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.disposables.Disposer
import app.host.CommentHost
import app.host.CommentHost.HostMessage
import app.posts.PostRepository
import either.Either
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.lippert.R

class PostMuteActions(
    private val context: Context,
    private val requestTrash: Disposer,
    private val postsRepository: PostRepository,
    override val message: MutableLiveData<HostMessage>
) : CommentHost {

    fun toggleMute(postId: String, isMuted: Boolean?) {
        // true unmutes by deleting the block. false and null both fall to else and mute, so an
        // unknown state is treated as not muted.
        when (isMuted) {
            true -> {
                postsRepository
                        .deletePostNotificationBlock(postId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ showUnmuteSuccess(it) },
                                { handleUnmuteError(it) })
            }
            else -> {
                postsRepository
                        .createPostNotificationBlock(postId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ showMuteSuccess(it) },
                                { handleMuteError(it) })
            }
        }.apply {
            // Registers whichever subscription was created, so it can be disposed together with
            // the host's other requests.
            requestTrash.addDisposables(this)
        }
    }

    private fun showUnmuteSuccess(result: Either<BasicError, String>) = handleResult(result) {
        context.getString(R.string.success_unmute).also(::showMessage)
    }

    /**
     * The empty block means a failed unmute has no cleanup beyond what handleError does.
     */
    private fun handleUnmuteError(e: Throwable) = handleError(e) { }

    private fun showMuteSuccess(result: Either<BasicError, String>) = handleResult(result) {
        context.getString(R.string.success_mute).also(::showMessage)
    }

    /**
     * A failed mute likewise has no cleanup beyond what handleError does.
     */
    private fun handleMuteError(e: Throwable) = handleError(e) { }
}
