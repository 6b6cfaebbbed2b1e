/*
 * Sends a comment report through CommentsRepositoryV2 and reacts on the main thread. The request
 * is subscribed on the io scheduler, and the Either result is unwrapped in map. Failures from
 * there or upstream share one handler that chooses a no-connection or a general error display. On
 * success, a report on a reply closes the current screen, while a report on a top-level comment
 * posts a confirmation through CommentHost.
 */
package comment.actions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import model.CommentResult
import app.comments.repository.CommentsRepositoryV2
import app.comments.repository.ReportCommentRequest
import either.Either
import either.getOrThrow
import errors.CommentErrorView
import app.host.CommentHost
import app.platform.NavigationHandler
import app.network.DeviceHelper.NetworkChecker
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import io.reactivex.rxkotlin.subscribeBy
import uk.co.valroro.lippert.R

class ReportCommentAction(
        private val activity: FragmentActivity,
        private val commentsRepositoryV2: CommentsRepositoryV2,
        override val message: MutableLiveData<CommentHost.HostMessage>) : CommentHost {

    fun reportComment(reportCommentRequest: ReportCommentRequest): Disposable {
        // Held by the pending request so the error view is still available when an error arrives.
        val errorView = CommentErrorView(activity)

        // The returned Disposable is the caller's handle for cancelling; disposing it also drops
        // both callbacks that use activity.
        return commentsRepositoryV2.reportComment(reportCommentRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { unwrap(it) }
                .subscribeBy(
                        onError = {
                            if (!NetworkChecker.isConnected(activity)) {
                                // Connectivity is read when the error arrives, so a failure while
                                // offline shows the no-connection view rather than the actual
                                // error.
                                errorView.showNoConnection()
                            } else {
                                errorView.showError(it)
                            }
                        },
                        onNext = {
                            if (reportCommentRequest.isReply()) {
                                // A reply report closes the screen and posts no message; only
                                // non-reply reports post the confirmation.
                                NavigationHandler.of(activity).closeScreen()
                            } else {
                                showMessage(activity.getString(R.string.report_post_confirmation))
                            }
                        }
                )
    }

    companion object {
        /**
         * An exception from getOrThrow here goes to onError in reportComment, not to the code that
         * called reportComment.
         */
        private fun unwrap(it: Either<BasicError, CommentResult>): CommentResult = it.getOrThrow()
    }
}
