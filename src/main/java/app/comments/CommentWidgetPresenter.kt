/*
 * Handles the user actions that a comment widget reports through CommentCallbacks. Likes, reports
 * and deletes call the comments repository, and like results update the widget's view model on the
 * main thread. Opening, reply loading, editing and reply targeting go to the controller. Link,
 * media, hashtag and id events are pushed onto public subjects for a host to observe. Every
 * subscription made here goes into one CompositeDisposable, which onDismiss clears.
 */
package app.comments

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import android.app.Application
import androidx.fragment.app.FragmentActivity
import app.account.AccountRepository
import postscache.PostsV2Cache
import comment.actions.CommentDotMenu
import comment.actions.DeleteCommentAction
import comment.actions.ReportCommentAction
import app.comments.input.CommentCallbacks
import app.comments.input.CommentViewModel
import app.comments.repository.CommentsRepositoryV2
import app.comments.repository.ReportCommentRequest
import app.dialogs.DialogHelper
import app.link.CommentLinkData
import app.link.CommentLinkState
import dotmenu.CommentMenuAction
import dotmenu.DotMenuViewModel
import dotmenu.MenuItem2
import app.host.CommentHost
import app.navigation2.NavigationEvent
import app.posts.MediaItem2
import app.posts.MediaType
import comments.CommentEvent
import subscription.SubscriptionViewModel
import content.VideoInfo
import uk.co.valroro.lippert.R

class CommentWidgetPresenter(
    private val application: Application,
    private val postId: Long,
    private val postsCache: PostsV2Cache,
    private val commentsRepository: CommentsRepositoryV2,
    private val accountRepository: AccountRepository,
    private val subscriptionVm: SubscriptionViewModel,
    private val messagePipe: CommentHost,
    private val controllerInterface: CommentController
) : CommentCallbacks {

    /**
     * Holds the like, report and delete subscriptions so that onDismiss can cancel any that are
     * still pending; clear() disposes them but still accepts later adds.
     */
    private val disposables = CompositeDisposable()

    /**
     * These are PublishSubjects with no replay, so an event emitted while nothing is subscribed is
     * lost.
     */
    val replySubject = PublishSubject.create<NavigationEvent>()
    val imagesSubject = PublishSubject.create<Pair<ArrayList<String>, Int>>()
    val gifSubject = PublishSubject.create<String>()
    val videoSubject = PublishSubject.create<VideoInfo>()
    val userIdSubject = PublishSubject.create<Long>()
    val hashTagSubject = PublishSubject.create<String>()
    val postIdSubject = PublishSubject.create<Long>()

    override fun onDismiss() {
        disposables.clear()
    }

    override fun onCommentAction(commentWidgetVM: CommentViewModel, link: CommentLinkState) {
        // The nullable cast means a missing link value or URL emits nothing. The id placed in the
        // event comes from the controller, not from the clicked widget.
        val data = link.linkData().value as CommentLinkData?
        data?.url?.let { url ->
            replySubject.onNext(NavigationEvent(controllerInterface.getCommentId().toString(), url, false))
        }
    }

    override fun onImagesClicked(commentWidgetVM: CommentViewModel, allImages: List<MediaItem2>, position: Int) {
        // Images take priority. Gifs are used only when there are no images, and videos only when
        // there are neither. Only the first gif or video is sent.
        val images = allImages.filter { it.type == MediaType.IMAGE }.map { e -> e.url }
        val gifs = allImages.filter { it.type == MediaType.GIF }
        val videos = allImages.filter { it.type == MediaType.VIDEO }
        if (images.isNotEmpty()) {
            // The start index counts only the images before the clicked position. For example,
            // with [GIF, IMAGE, VIDEO, IMAGE] and position 3, take(3) holds one image, so the
            // viewer opens at index 1, the second image URL.
            imagesSubject.onNext(Pair(ArrayList(images), allImages.take(position).count { it.type == MediaType.IMAGE }))
        } else if (gifs.isNotEmpty()) {
            gifSubject.onNext(gifs[0].url)
        } else if (videos.isNotEmpty()) {
            // A video is sent with the fixed id "-1" and its thumbnail URL.
            videoSubject.onNext(VideoInfo("-1", videos[0].thumbnailUrl, false))
        }
    }

    override fun onCommentEdit(commentWidgetVM: CommentViewModel) {
        // Non-subscribers get the upsell. For subscribers, a cached post with required plans
        // publishes a subscribe event. Otherwise, including when the post is not in the cache, the
        // comment becomes the reply target.
        if (subscriptionVm.isSubscribed()) {
            postsCache.getPost(postId.toString())?.let {
                if (it.hasRequiredPlans()) {
                    subscriptionVm.publish(
                        CommentEvent.Subscribe(
                            it.requiredPlans,
                            CommentControllerCallback(controllerInterface)
                        )
                    )
                } else {
                    replyTo(commentWidgetVM)
                }
            } ?: replyTo(commentWidgetVM)
        } else {
            subscriptionVm.showUpsell()
        }
    }

    override fun onCommentLikeToggle(commentWidgetVM: CommentViewModel, likeState: Boolean) {
        // likeState is the state before the toggle, so its inverse is requested. On success the
        // widget shows the new state with the server's like count.
        commentsRepository.likeComment(commentWidgetVM.id, !likeState)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    result.fold(
                        { err ->
                            // puts the previous like state back and reports the error
                            commentWidgetVM.setStateWithHaptics(likeState)
                            // This branch handles a failure returned inside the result; the error
                            // callback below handles a failed stream. Both restore the old state
                            // and report the error.
                            messagePipe.showError(err)
                        },
                        { response -> commentWidgetVM.setStateWithHaptics(!likeState, false, response.likeCount) },
                    )
                },
                {
                    commentWidgetVM.setStateWithHaptics(likeState)
                    messagePipe.showError(it)
                }
            )
            .let {
                disposables.add(it)
            }
    }

    override fun onRepliesRequested(vm: CommentViewModel) = controllerInterface.loadReplies(vm)

    override fun onCommentOpen(commentWidgetVM: CommentViewModel) {
        controllerInterface.bindPost(commentWidgetVM)
    }

    override fun onCommentReaction(commentWidgetVM: CommentViewModel, vm: DotMenuViewModel) {
        // No menu is built when the comment state has no value yet.
        commentWidgetVM.state.value?.let { comment ->
            CommentDotMenu(application, accountRepository, vm, messagePipe.message)
                .buildMenu(comment)
        }
    }

    override fun onCommentShare(
        activity: FragmentActivity,
        commentWidgetVM: CommentViewModel,
        vm: DotMenuViewModel,
        item: MenuItem2,
        checkState: Boolean?,
        anchoredView: IntArray
    ) {
        val resources = activity.resources

        // Each comment action shares a branch with its post counterpart, and any other action does
        // nothing.
        when (item.action) {
            CommentMenuAction.REPORT_COMMENT, CommentMenuAction.REPORT_POST -> {
                val reportTitle = resources.getString(R.string.report_comment_title)
                val reportText = resources.getString(R.string.report_comment_msg)
                val hintText = resources.getString(R.string.post_report_text_hint)

                DialogHelper.showReportDialog(
                    activity,
                    reportTitle,
                    reportText,
                    hintText
                ) { reason, withUsername ->

                    val req = ReportCommentRequest(reason, commentWidgetVM.id, withUsername)
                    // The report subscription is tracked so that dismissing cancels an unfinished
                    // report.
                    disposables.add(
                        ReportCommentAction(activity, commentsRepository, messagePipe.message)
                            .reportComment(req)
                    )
                }
            }
            CommentMenuAction.EDIT_COMMENT, CommentMenuAction.EDIT_POST -> {
                // An edit goes ahead only while the controller reports that posting is allowed;
                // otherwise the user sees that comments are disabled.
                if (controllerInterface.isPosting()) {
                    controllerInterface.editComment(
                        commentWidgetVM.avatarUrl,
                        commentWidgetVM.id,
                        commentWidgetVM.paragraphVm.text.value,
                        commentWidgetVM.paragraphVm.links
                    )
                    controllerInterface.showMessage(commentWidgetVM.id, true)
                } else {
                    messagePipe.showMessage(
                        activity.getString(R.string.comments_are_disabled),
                        CommentHost.Tint.POST_TINT
                    )
                }
            }
            CommentMenuAction.DELETE_COMMENT, CommentMenuAction.DELETE_POST -> {
                disposables.add(
                    DeleteCommentAction(activity, commentsRepository, messagePipe.message)
                        .deleteComment(commentWidgetVM.id) {
                            // After a delete, the controller rebinds the same view model.
                            controllerInterface.bindComment(commentWidgetVM)
                        }
                )
            }
            else -> {
            }
        }
    }

    private fun replyTo(commentWidgetVM: CommentViewModel) {
        // Message targeting is reset before the reply target is set. The id is passed both as it
        // is and converted with toLong().
        controllerInterface.showMessage(null, true)
        controllerInterface.setReplyTarget(
            commentWidgetVM.id,
            commentWidgetVM.id.toLong(),
            commentWidgetVM.numericId,
            commentWidgetVM.authorName
        )
    }

    override fun onTimeChanged(id: Long) {
        // onTimeChanged forwards its id on postIdSubject.
        postIdSubject.onNext(id)
    }

    override fun onHashtagClicked(hashTag: String) {
        hashTagSubject.onNext(hashTag)
    }

    override fun onCommentRemoved(id: Long) {
        // onCommentRemoved forwards its id on userIdSubject, not on a removal stream.
        userIdSubject.onNext(id)
    }
}
