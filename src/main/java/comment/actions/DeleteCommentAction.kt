/*
 * Deletes a comment through CommentsRepositoryV2 and reports the outcome on the main thread. The
 * request runs on the io scheduler, and the Either result is unwrapped in map. Anything thrown
 * there or upstream goes to one error handler. On success, a confirmation is posted through
 * CommentHost and then the caller's callback runs.
 */
package comment.actions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.comments.repository.CommentsRepositoryV2
import either.Either
import either.getOrThrow
import errors.CommentErrorView
import app.host.CommentHost
import app.network.DeviceHelper.NetworkChecker
import app.util.ViewUtils
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import io.reactivex.rxkotlin.subscribeBy
import uk.co.valroro.lippert.R

class DeleteCommentAction(
        private val context: Context,
        private val commentsRepositoryV2: CommentsRepositoryV2,
        override val message: MutableLiveData<CommentHost.HostMessage>) : CommentHost {

    fun deleteComment(commentId: String, success: () -> Unit): Disposable {
        // The error view needs an activity. If none is found from the context, errorView stays
        // null and errors are silently dropped.
        val errorView = context.let { ViewUtils.findActivity(it)?.let { CommentErrorView(it) } }

        return commentsRepositoryV2.deleteComment(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { unwrap(it) }
                .subscribeBy(
                        onError = {
                            if (!NetworkChecker.isConnected(context)) {
                                // Connectivity is checked only when the error arrives, so any
                                // failure while offline shows the no-connection view instead of
                                // the error itself.
                                errorView?.showNoConnection()
                            } else {
                                errorView?.showError(it)
                            }
                        },
                        onNext = {
                            showMessage(context.getString(R.string.delete_comment_confirmation))
                            success()
                        }
                )
    }

    companion object {
        /**
         * An exception thrown here inside map ends the chain in deleteComment and reaches its
         * onError handler.
         */
        private fun unwrap(it: Either<BasicError, String>): String = it.getOrThrow()
    }
}
