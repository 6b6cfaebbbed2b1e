/*
 * Reports a post through a dialog and handles the outcome. reportPost returns a
 * CompositeDisposable at once. The request only starts when the dialog calls back with the entered
 * text and the hide option, and its subscription is added to that composite. The response is
 * unwrapped, so a failed Either becomes a stream error. Errors are shown in an error view that
 * depends on connectivity. Success either navigates back or shows a confirmation message.
 */
package app.post

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import app.dialogs.DialogHelper
import errors.CommentErrorView
import app.host.CommentHost
import app.host.CommentHost.HostMessage
import app.platform.NavigationHandler
import app.network.DeviceHelper.NetworkChecker
import app.posts.PostRepository
import app.posts.ReportPostRequest
import either.Either
import either.getOrThrow
import model.CommentResult
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import uk.co.valroro.lippert.R

class PostReportActions(
        private val activity: FragmentActivity,
        private val postsRepository: PostRepository,
        override val message: MutableLiveData<HostMessage>
) : CommentHost {

    /**
     * Under RxJava, if the caller disposes the returned composite before the dialog is submitted,
     * the subscription added later is disposed immediately.
     */
    fun reportPost(postId: String): Disposable = CompositeDisposable().also {
        // Held strongly so the error view is still there when the pending request fails.
        val commentErrorView = CommentErrorView(activity)

        DialogHelper.showReportDialog(activity,
                activity.getString(R.string.report_post_title),
                activity.getString(R.string.report_post_msg),
                activity.getString(R.string.post_report_text_hint)) { text, hideChecked ->

            val dto = ReportPostRequest(text, postId, hideChecked)
            postsRepository
                    .reportPost(dto)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { it.unwrapResult() }
                    .subscribeBy(
                            { error ->
                                when (NetworkChecker.isConnected(activity)) {
                                    true -> commentErrorView.showError(error)
                                    else -> commentErrorView.showNoConnection()
                                }
                            },
                            {},
                            {
                                // This callback runs when a result is emitted. Choosing hide
                                // leaves the screen; otherwise the user stays and sees a
                                // confirmation.
                                if (hideChecked) {
                                    NavigationHandler.from(activity).goBack()
                                } else {
                                    showMessage(activity.getString(R.string.report_post_confirmation))
                                }
                            }
                    ).addTo(it)
        }
    }

    /**
     * A failed Either throws here so it reaches the error callback, and a value that is not a
     * CommentResult throws ClassCastException.
     */
    private fun Either<*, *>.unwrapResult() = getOrThrow() as CommentResult
}
