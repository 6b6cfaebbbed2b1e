/*
 * Handles a like toggle on a wall post. While the post's social model is processing it refuses;
 * otherwise it marks the model as processing, fetches the post on the io scheduler and handles the
 * result on the main thread. A returned post updates the social metadata and the wall widget, and
 * the subscription is handed to requestTrash for disposal.
 */
package wall

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import androidx.lifecycle.MutableLiveData
import app.comment.view.CommentItemBinder
import app.comment.view.WallWidgetVM
import app.disposables.Disposer
import app.host.CommentHost
import app.posts.PostRepository
import either.Either
import app.posts.WallPost
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import social.SocialActionVM

class WallPostLikePresenter(
    private val requestTrash : Disposer,
    private val postRepository: PostRepository,
    private val wallWidgetVM: WallWidgetVM,
    override val message: MutableLiveData<CommentHost.HostMessage>): CommentHost {

    fun toggleLike(postId: String, liked: Boolean) {

        val socialModel: SocialActionVM = wallWidgetVM.socialActionVM

        // Stops overlapping requests: a second tap shows a message instead of starting another
        // fetch.
        if(socialModel.isProcessing()) {
            showMessage("Processing....")
            return
        }

        socialModel.setProcessing(true)

        // When liked is true, the post summary is fetched; otherwise getPost2 is used. Both are
        // handled as Either<BasicError, WallPost>.
        val result = if(liked) {
            postRepository.getPostSummary(postId)
        } else {
            postRepository.getPost2(postId)
        }

        val disposable = result
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result: Either<BasicError, WallPost> -> handleResult(socialModel, result) },
                { e: Throwable -> handleError(socialModel, e) })

        requestTrash.addDisposables(disposable)

    }

    private fun handleError(socialModel: SocialActionVM, e: Throwable) {
        processError(e) {
            socialModel.setProcessing(false)
        }
    }

    private fun handleResult(socialModel: SocialActionVM, result: Either<BasicError, WallPost>) {

        processResult(result) { wallPost ->
            with(wallPost) {
                CommentItemBinder.bindMetadata(socialModel, metadata)
                wallWidgetVM.setPost(wallPost)
            }
        }

        // Runs after processResult whatever the outcome, whereas on error the flag is reset only
        // inside the block passed to processError.
        socialModel.setProcessing(false)
    }

}
