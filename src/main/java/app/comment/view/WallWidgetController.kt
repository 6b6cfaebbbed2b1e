/*
 * Declares what a host screen supplies to each WallWidgetVM. The RxJava subjects stream post
 * events to the host. The callbacks receive user actions that the view model forwards, and each
 * callback gets that view model so the host knows which post acted. The subjects are
 * PublishSubjects, so a subscriber sees only the events emitted after it subscribes. The four
 * lifecycle hooks have empty default bodies, so an implementation overrides only the ones it
 * needs, while every other member must be implemented.
 */
package app.comment.view

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import app.button.ButtonData
import app.button.ButtonStateHolder
import app.link.LinkState
import app.navigation2.NavigationEvent
import app.posts.DeepLinkPayload
import app.posts.MediaItem2
import app.posts.WallPost
import authors.AuthorViewModel
import avatars.AvatarViewModel
import content.PostInfo
import content.VideoInfo
import dotmenu.DotMenuViewModel
import dotmenu.MenuItem2
import app.comments.CommentOrigin
import io.reactivex.subjects.PublishSubject
import poll.PollPresenter
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink

interface WallWidgetController {
    fun observeAuthorState(): PublishSubject<NavigationEvent>
    fun observeLikeState(): PublishSubject<Triple<Long, Boolean, CommentOrigin>>
    fun observeShareLink(): PublishSubject<Pair<WallWidgetVM, ShareLink>>
    fun observeHashTag(): PublishSubject<String>
    /**
     * location is the anchor array handed through unchanged from the view model's showMenu.
     */
    fun showMenu(activity: FragmentActivity, vm: WallWidgetVM, menuVM: DotMenuViewModel, title: MenuItem2, isSelectable: Boolean?, location: IntArray)
    fun observeCommentCount(): PublishSubject<Long>
    fun observeVoteCount(): PublishSubject<Pair<String, Long>>
    fun observeVoteState(): PublishSubject<PostInfo>
    fun observeLikeCount(): PublishSubject<Long>
    fun observePost(): PublishSubject<WallPost>
    fun observeFooter(): PublishSubject<String>
    fun observeLinkPreview(): PublishSubject<Triple<String, Boolean, ButtonData>>
    fun observeComments(): PublishSubject<VideoInfo>
    fun observeTitle(): PublishSubject<String>
    fun observeSubtitle(): PublishSubject<String>
    fun observeImages(): PublishSubject<Pair<ArrayList<String>, Int>>
    /**
     * Unlike the other observe methods, this returns LiveData, so its latest value is delivered to
     * a new observer.
     */
    fun observeImageLink(): LiveData<DeepLinkPayload>
    fun onPollOptionSelected(vm: WallWidgetVM, viewModel: PollPresenter, pollOptionId: Long)
    fun onTapPost(vm: WallWidgetVM)
    fun onCommentClicked(vm: WallWidgetVM, comment: Long)
    fun onAuthorClicked(vm: WallWidgetVM, viewModel: AuthorViewModel)
    fun onHashTagClicked(vm: WallWidgetVM, hashTag: String)
    fun onLinkClicked(vm: WallWidgetVM, linkViewModel: LinkState)
    fun onMenuClicked(vm: WallWidgetVM, dotMenuViewModel: DotMenuViewModel)
    fun onImageClicked(vm: WallWidgetVM, items: List<MediaItem2>, image: DeepLinkPayload, position: Int)
    fun onButtonClicked(vm: WallWidgetVM, viewModel: ButtonStateHolder)
    fun onAuthorTapped(vm: WallWidgetVM, navigationEvent: AuthorViewModel)
    fun onOpenPost(vm: WallWidgetVM)
    /**
     * WallWidgetVM calls this for a tap on the post body whenever the post is not loading,
     * including when it holds no post.
     */
    fun onSubscribeRequired(vm: WallWidgetVM)
    fun onNavigate(navigationEvent: AvatarViewModel?)

    fun onSelectedChanged(wallWidgetVM: WallWidgetVM, selected: Boolean) {}

    fun onViewAttached(wallWidgetVM: WallWidgetVM) {}

    fun onWidgetBound(wallWidgetVM: WallWidgetVM) {}

    fun onWidgetRetry(wallWidgetVM: WallWidgetVM) {}

    /**
     * bind passes only post on to setPost; width, depth and parts are not read here, and the call
     * returns setPost's Unit.
     */
    companion object {
        /** Shows [post] in the post widget [vm] (the comments screen's header; it lays out at the screen's width). */
        fun bind(vm: WallWidgetVM, width: Int, post: app.posts.WallPost, depth: Int, vararg parts: Boolean) = vm.setPost(post)
    }
}
