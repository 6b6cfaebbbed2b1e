package app.post

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.v_2
import app.dialogs.DialogHelper
import app.errors.CommentErrorView
import app.host.CommentHost
import app.host.CommentHost.HostMessage
import app.platform.NavigationHandler
import app.network.NetworkChecker
import app.posts.PostRepository
import app.posts.ReportPostRequest
import app.result.Result
import app.result.getOrThrow
import app.results.CommentResult
import ne.a
import ne.j
import uk.co.valroro.lippert.R
import java.lang.ref.WeakReference

class PostReportActions(
        private val activity: FragmentActivity,
        private val postsRepository: PostRepository,
        override val message: v_2<HostMessage>
) : CommentHost {

    /**
     * This value is returned before the dialog is answered, and the report request is attached to
     * it only once the dialog is confirmed.
     */
    fun reportPost(postId: String): sd.c_2 = sd.b_2().also {
        // Held weakly so the pending request does not keep the error view alive, and if the view
        // is gone nothing is shown.
        val commentErrorView = WeakReference(CommentErrorView(activity))

        DialogHelper.showReportDialog(activity,
                activity.getString(R.string.report_post_title),
                activity.getString(R.string.report_post_msg),
                activity.getString(R.string.post_report_text_hint)) { text, hideChecked ->

            val dto = ReportPostRequest(text, postId, hideChecked)
            postsRepository
                    .reportPost(dto)
                    .u0(oe.a_2.c())
                    .g0(rd.a_2.a())
                    .c0 { it.unwrapResult() }
                    .j(
                            { error ->
                                when (NetworkChecker.isOnline(activity)) {
                                    // Online failures show the error itself, while offline ones
                                    // show the no-connection state.
                                    true -> commentErrorView.get()?.showError(error)
                                    else -> commentErrorView.get()?.showNoConnection()
                                }
                            },
                            {},
                            {
                                // Hiding the post leaves the screen, and otherwise the user stays
                                // and sees a confirmation.
                                if (hideChecked) {
                                    NavigationHandler.from(activity).goBack()
                                } else {
                                    showMessage(activity.getString(R.string.report_post_confirmation))
                                }
                            }
                    ).a(it)
        }
    }

    /**
     * A failed Result throws here so it reaches the error callback, and a value that is not a
     * CommentResult throws ClassCastException.
     */
    private fun Result<*>.unwrapResult() = getOrThrow() as CommentResult
}
