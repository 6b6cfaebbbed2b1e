/*
 * Fetches a share link for a post and passes it to a callback, guarded by the social model's
 * processing flag. Only one share request runs at a time. The flag is set before the request, then
 * cleared after the callback or on error. A busy model shows a processing message instead. A
 * missing model shows an error.
 */
package app.post

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.disposables.Disposer
import app.host.CommentHost
import app.host.CommentHost.HostMessage
import app.posts.PostRepository
import social.SocialActionVM
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import uk.co.valroro.lippert.R

class PostShareActions(
        private val application: Application,
        private val requestTrash: Disposer,
        private val postRepository: PostRepository,
        private val socialModel: SocialActionVM?,
        override val message: MutableLiveData<HostMessage>
) : CommentHost {

    fun shareLink(postId: String, onShareLink: (ShareLink) -> Unit) {
        // Example: processing true shows the processing message with no request. false starts the
        // request, and its non-null branch value keeps the elvis from firing.
        when (socialModel?.isProcessing()) {
            false -> {
                socialModel?.setProcessing(true)
                postRepository
                        .getShareLink(postId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            onShareLink(it)
                            // The flag is cleared only after onShareLink has run.
                            socialModel?.setProcessing(false)
                        }, { handleShareError(it) })
                        .also { requestTrash.addDisposables(it) }
            }
            // No social model: falls through to the error below
            null -> null
            else -> application.getString(R.string.processing).also(::showMessage)
        } ?: BasicError(errorMessage = application.getString(R.string.missing_social_model)).also { showError(it) }
    }

    /**
     * Clearing the flag on error keeps a failed request from blocking later shares.
     */
    private fun handleShareError(e: Throwable) = handleError(e) {
        socialModel?.setProcessing(false)
    }
}
