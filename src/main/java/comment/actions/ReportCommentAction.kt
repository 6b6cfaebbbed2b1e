package comment.actions

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.v_2
import app.comments.model.CommentResult
import app.comments.repository.CommentsRepositoryV2
import app.comments.repository.ReportCommentRequest
import app.either.Either
import app.either.getOrThrow
import app.errors.CommentErrorView
import app.host.CommentHost
import app.platform.NavigationHandler
import app.network.NetworkChecker
import java.lang.ref.WeakReference
import ne.j
import uk.co.valroro.lippert.R

class ReportCommentAction(
        private val activity: FragmentActivity,
        private val commentsRepositoryV2: CommentsRepositoryV2,
        override val message: v_2<CommentHost.HostMessage>) : CommentHost {

    fun reportComment(reportCommentRequest: ReportCommentRequest): sd.c_2 {
        // Held weakly so the pending request does not keep the activity's error view alive; a
        // collected view means the error is not shown.
        val errorViewRef = WeakReference(CommentErrorView(activity))

        return commentsRepositoryV2.reportComment(reportCommentRequest)
                .u0(oe.a_2.c())
                .g0(rd.a_2.a())
                .c0 { unwrap(it) }
                .j(
                        onError = {
                            if (!NetworkChecker.isConnected(activity)) {
                                // Connectivity is checked at error time, so an offline failure
                                // shows the no-connection view rather than the error itself.
                                errorViewRef.get()?.showNoConnection()
                            } else {
                                errorViewRef.get()?.showError(it)
                            }
                        },
                        onNext = {
                            if (reportCommentRequest.isReply()) {
                                // A report on a reply closes the current screen, and a report on a
                                // top-level comment shows the confirmation here.
                                NavigationHandler.of(activity).closeScreen()
                            } else {
                                showMessage(activity.getString(R.string.report_post_confirmation))
                            }
                            showMessage(activity.getString(R.string.report_post_confirmation))
                        }
                )
    }

    companion object {
        private fun unwrap(it: Either<CommentResult>): CommentResult = it.getOrThrow()
    }
}
