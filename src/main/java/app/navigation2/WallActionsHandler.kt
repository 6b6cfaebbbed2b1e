/*
 * Turns user actions on wall post widgets into either repository work (report, mute, delete, poll
 * vote, like, share, menu state) or emissions on a set of hot PublishSubjects that other code
 * reads through the observe accessors. Each Rx subscription made here is added to the Disposer
 * returned by requestTrash, and failures are reported through the shared message LiveData. Several
 * widget events funnel into the same subject; for example, three tap handlers all emit
 * comment-open requests on the subject returned by observeLikeState. Because the subjects are hot,
 * a value emitted before anyone subscribes is lost; only the media deep-link result goes through
 * an EventSubject exposed as LiveData.
 */
package app.navigation2

import app.account.AccountRepository
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import authors.AuthorViewModel
import avatars.AvatarViewModel
import bus.EventBus
import bus.PollVoteEvent
import app.button.ButtonData
import app.button.ButtonStateHolder
import postscache.PostsV2Cache
import app.disposables.Disposer
import events.EventSubject
import app.host.CommentHost
import app.host.onError
import app.host.onSuccess
import wall.WallPostLikePresenter
import app.link.LinkState
import dotmenu.CommentMenuAction
import dotmenu.DotMenuViewModel
import dotmenu.MenuItem
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import poll.PollPresenter
import app.post.PostCommentOpener
import app.post.PostMenuViewModel
import app.post.PostMuteActions
import app.post.PostReportActions
import app.post.PostShareActions
import content.PostInfo
import content.VideoInfo
import app.posts.DeepLinkPayload
import app.posts.MediaItem2
import app.posts.MediaType
import app.posts.PostRepository
import app.posts.WallPost
import io.reactivex.android.schedulers.AndroidSchedulers
import app.comments.CommentOrigin
import either.getOrThrow
import comments.CommentEvent
import subscription.SubscriptionViewModel
import uk.co.valroro.analytics.AnalyticsEventsFacade
import uk.co.valroro.analytics.FeedType
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import app.comment.view.WallWidgetController
import app.comment.view.WallWidgetVM

/**
 * requestTrash is a factory that is called anew on every action, so each call site adds its
 * disposables to whatever Disposer it returns at that moment. groupFeed and groupKey pick which
 * analytics event a button or link tap records.
 */
open class WallActionsHandler(
        private val analyticsEventsFacade: AnalyticsEventsFacade,
        private val postsCache: PostsV2Cache,
        private val subscriptionVM: SubscriptionViewModel,
        private val message: MutableLiveData<CommentHost.HostMessage>,
        private val requestTrash: () -> Disposer,
        private val postsRepository: PostRepository,
        private val accountRepository: AccountRepository,
        private val groupFeed: Boolean,
        private val feedType: FeedType?,
        private val groupKey: String
) : WallWidgetController {
    /**
     * Comment-open requests (post id, open keyboard, origin), emitted by onViewAttached, onTapPost
     * and onSubscribeRequired and read via observeLikeState.
     */
    private val requestCodeSignalS = PublishSubject.create<Triple<Long, Boolean, CommentOrigin>>()
    /**
     * Pairs of widget and fetched share link from onWidgetBound, read via observeShareLink.
     */
    private val blockedPostSignalS = PublishSubject.create<Pair<WallWidgetVM, ShareLink>>()
    private val postIdCountSignalS = PublishSubject.create<Pair<String, Long>>()
    /**
     * Edit requests built in showMenu, read via observeVoteState.
     */
    private val editRequestSignalS = PublishSubject.create<PostInfo>()
    private val timestampSignalS = PublishSubject.create<Long>()
    private val hashTagSignalS = PublishSubject.create<String>()
    /**
     * Comment counts from onCommentClicked, read via observeLikeCount.
     */
    private val idSignalS = PublishSubject.create<Long>()
    private val authorSignalS = PublishSubject.create<String>()
    private val linkSignalS = PublishSubject.create<LinkPostData>()
    private val deleteSignalS = PublishSubject.create<WallPost>()
    /**
     * Non-empty deep-link payloads from sendPostMedia are posted here instead of to a subject, and
     * are exposed read-only as mediaResults.
     */
    private val mediaResultSubject = EventSubject<DeepLinkPayload>()
    private val mediaResults: LiveData<DeepLinkPayload> = mediaResultSubject
    private val requestCodeAuthorSignalS = PublishSubject.create<Triple<String, Boolean, ButtonData>>()
    private val imageListSignalS = PublishSubject.create<Pair<ArrayList<String>, Int>>()
    private val mediaUrlSignalS = PublishSubject.create<String>()
    private val videoSignalS = PublishSubject.create<VideoInfo>()
    private val textSignalS = PublishSubject.create<String>()


    override fun showMenu(
            activity: FragmentActivity,
            wallWidgetVM: WallWidgetVM,
            dotMenuWidgetVM: DotMenuViewModel,
            item: MenuItem,
            isHidden: Boolean?,
            anchor: IntArray
    ) {
        // Only report, mute, edit and delete actions do anything; every other action falls through
        // to Unit.
        when (item.action) {

            CommentMenuAction.REPORT_POST, CommentMenuAction.REPORT_COMMENT -> {
                // A new PostReportActions is built per tap, and its disposable goes into the trash
                // so it is disposed with the others.
                val disposable = PostReportActions(activity, postsRepository, message).reportPost(wallWidgetVM.id)
                requestTrash().addDisposables(disposable)
            }
            // isHidden is passed through unchanged, including null; toggleMute decides what to do
            // with it.
            CommentMenuAction.BLOCK_POST_NOTIFICATIONS -> PostMuteActions(activity, requestTrash(), postsRepository, message).toggleMute(wallWidgetVM.id, isHidden)
            CommentMenuAction.EDIT_POST, CommentMenuAction.EDIT_COMMENT -> {
                // The post is cached before the edit request is emitted, so it is already in
                // postsCache when a subscriber reacts to the PostInfo.
                postsCache.cache(wallWidgetVM.getPost())
                // The hashtag falls back to groupKey and the text falls back to an empty string.
                observeVoteState().onNext(PostInfo(wallWidgetVM.id, wallWidgetVM.selectedHashTag ?: groupKey, wallWidgetVM.paragraphWidgetVM.text() ?: "", wallWidgetVM.paragraphWidgetVM.position(), anchor))
            }
            // Unlike edit, delete falls back to an empty hashtag rather than to groupKey.
            CommentMenuAction.DELETE_POST, CommentMenuAction.DELETE_COMMENT -> deletePost(wallWidgetVM.id, wallWidgetVM.selectedHashTag ?: "")
            else -> Unit
        }
    }

    override fun onWidgetRetry(wallWidgetVM: WallWidgetVM) {
        val count = wallWidgetVM.socialActionVM.likeCount()
        // Only positive like counts are re-emitted; a retry on a post with zero likes emits
        // nothing.
        if (count > 0L) observeVoteCount().onNext(wallWidgetVM.id to count)
    }

    override fun onAuthorTapped(wallWidgetVM: WallWidgetVM, author: AuthorViewModel) {
        // Despite the author argument, this emits the widget's selected hashtag, and a null
        // hashtag emits nothing.
        wallWidgetVM.selectedHashTag?.let { observeHashTag().onNext(it) }
    }

    override fun onPollOptionSelected(wallWidgetVM: WallWidgetVM, pollWidgetVM: PollPresenter, optionId: Long) {
        // The vote runs on the io scheduler and its result is handled on the main thread.
        requestTrash().addDisposables(postsRepository
                .votePoll(optionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            onSuccess(result, message) { response ->
                                pollWidgetVM.applyVoteResult(response)
                                // Runs only after onSuccess has applied the response to the poll,
                                // and broadcasts the post id.
                                EventBus.post(PollVoteEvent(wallWidgetVM.id))
                            }
                        },
                        { error -> onError(message, error) }
                ))
    }

    /**
     * getOrThrow turns a failed result into a stream error, which onError reports as an
     * ErrorMessage. On success the deleted id goes out on postDeleted.
     */
    private fun deletePost(id: String, hashtag: String) {
        postsRepository.deletePost(id, hashtag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.getOrThrow() }
                .subscribeBy(
                        onError = { message.setValue(CommentHost.HostMessage.ErrorMessage(BasicError(it))) },
                        onNext = { observeTitle().onNext(id) }
                )
                .addTo(requestTrash().trash)
    }

    /** The comments screen's names: the post was deleted (its id), a locked post was opened. */
    val postDeleted: PublishSubject<String> get() = observeTitle()
    val lockedPosts: PublishSubject<WallPost> get() = observePost()

    /**
     * Each accessor returns the same subject instance on every call, so emitters here and outside
     * subscribers share one stream per kind.
     */
    override fun observeLikeCount(): PublishSubject<Long> {
        return idSignalS
    }

    /**
     * Carries whole posts from onOpenPost, also exposed as lockedPosts.
     */
    override fun observePost(): PublishSubject<WallPost> {
        return deleteSignalS
    }

    /**
     * Carries deleted post ids from deletePost, also exposed as postDeleted.
     */
    override fun observeTitle(): PublishSubject<String> {
        return textSignalS
    }

    /**
     * Carries the first GIF url from sendPostMedia.
     */
    override fun observeSubtitle(): PublishSubject<String> {
        return mediaUrlSignalS
    }

    override fun observeShareLink(): PublishSubject<Pair<WallWidgetVM, ShareLink>> {
        return blockedPostSignalS
    }

    override fun observeVoteState(): PublishSubject<PostInfo> {
        return editRequestSignalS
    }

    /**
     * Carries (post id, like count) from onWidgetRetry.
     */
    override fun observeVoteCount(): PublishSubject<Pair<String, Long>> {
        return postIdCountSignalS
    }

    /**
     * Carries selected hashtags from onAuthorTapped.
     */
    override fun observeHashTag(): PublishSubject<String> {
        return authorSignalS
    }

    override fun observeImageLink(): LiveData<DeepLinkPayload> {
        return mediaResults
    }

    /**
     * Carries (post id, hidden flag, buttons) from onButtonClicked.
     */
    override fun observeLinkPreview(): PublishSubject<Triple<String, Boolean, ButtonData>> {
        return requestCodeAuthorSignalS
    }

    /**
     * Carries link taps from onLinkClicked.
     */
    override fun observeAuthorState(): PublishSubject<LinkPostData> {
        return linkSignalS
    }

    /**
     * Carries hashtags from onHashTagClicked.
     */
    override fun observeFooter(): PublishSubject<String> {
        return hashTagSignalS
    }

    /**
     * Carries user ids from onNavigate and onAuthorClicked.
     */
    override fun observeCommentCount(): PublishSubject<Long> {
        return timestampSignalS
    }

    override fun observeLikeState(): PublishSubject<Triple<Long, Boolean, CommentOrigin>> {
        return requestCodeSignalS
    }

    override fun observeImages(): PublishSubject<Pair<ArrayList<String>, Int>> {
        return imageListSignalS
    }

    /**
     * Carries the first video of a post from sendPostMedia.
     */
    override fun observeComments(): PublishSubject<VideoInfo> {
        return videoSignalS
    }

    // A payload with text is passed on as is; otherwise images win over GIFs, and GIFs over videos.
    private fun sendPostMedia(postId: String, hasRequiredPlans: Boolean, media: List<MediaItem2>, image: DeepLinkPayload, index: Int) {
        if (image.url.isNullOrEmpty()) {
            val imageList = ArrayList<String>()

            val images = media.filter { it.mediaType == MediaType.IMAGE }
            images.mapTo(imageList, { it.url })

            val gifs = media.filter { it.mediaType == MediaType.GIF }

            val videos = media.filter { it.mediaType == MediaType.VIDEO }

            // Worked example: for media [GIF a, IMAGE b, IMAGE c] and index 1, this emits ([b, c],
            // 1). index is passed on unchanged and is not adjusted for the GIF that was filtered
            // out.
            if (imageList.isNotEmpty()) {
                val data = ArrayList(imageList)
                observeImages().onNext(data to index)
            } else if (gifs.isNotEmpty()) {
                observeSubtitle().onNext(gifs[0].url)
            } else if (videos.isNotEmpty()) {
                // Only the first video is sent, and hasRequiredPlans comes from the caller, which
                // passes socialActionVM.isEnabled.
                observeComments().onNext(VideoInfo(postId, videos[0].videoUrl(), hasRequiredPlans))
            }
        } else {
            mediaResultSubject.postValue(image)
        }

    }

    override fun onNavigate(avatarWidgetVm: AvatarViewModel?) {
        // Emits nothing when the avatar or its user id is null.
        avatarWidgetVm?.userId()?.let { observeCommentCount().onNext(it.toLong()) }
    }

    override fun onViewAttached(wallWidgetVM: WallWidgetVM) {
        // The same comment-open callback is repeated in onTapPost and onSubscribeRequired: cache
        // the post, then emit the request on observeLikeState.
        PostCommentOpener({ id, isOpenKeyboard, requestCode ->
            postsCache.cache(wallWidgetVM.getPost())
            observeLikeState().onNext(Triple(id, isOpenKeyboard, requestCode))
        }, message).openComment(wallWidgetVM.id, wallWidgetVM.isMenuOpen)
    }

    override fun onMenuClicked(wallWidgetVM: WallWidgetVM, dotMenuWidgetVM: DotMenuViewModel) {
        // A fresh PostMenuViewModel loads the notification state into the given dot-menu model
        // each time the menu is clicked.
        PostMenuViewModel(
                wallWidgetVM.application,
                requestTrash(),
                accountRepository,
                postsRepository,
                dotMenuWidgetVM,
                message).loadNotificationState(wallWidgetVM.id, wallWidgetVM.authorWidgetVM.userId())
    }

    override fun onCommentClicked(wallWidgetVM: WallWidgetVM, commentCount: Long) {
        // The count is forwarded as-is; the widget itself is not used.
        observeLikeCount().onNext(commentCount)
    }

    override fun onTapPost(wallWidgetVM: WallWidgetVM) {
        PostCommentOpener({ id, isOpenKeyboard, requestCode ->
            postsCache.cache(wallWidgetVM.getPost())
            observeLikeState().onNext(Triple(id, isOpenKeyboard, requestCode))
        }, message).openComment(wallWidgetVM.id, wallWidgetVM.isMenuOpen)
    }

    override fun onWidgetBound(wallWidgetVM: WallWidgetVM) {
        wallWidgetVM.apply {
            // The share link is fetched when the widget is bound and emitted together with the
            // widget it belongs to.
            PostShareActions(
                    application,
                    requestTrash(),
                    postsRepository,
                    socialActionVM,
                    message).shareLink(id, { srcLink -> observeShareLink().onNext(wallWidgetVM to srcLink) })
        }
    }

    override fun onSelectedChanged(wallWidgetVM: WallWidgetVM, isSelected: Boolean) {
        // A new presenter handles each toggle, with isSelected as the target like state.
        WallPostLikePresenter(requestTrash(), postsRepository, wallWidgetVM, message).toggleLike(wallWidgetVM.id, isSelected)
    }

    override fun onImageClicked(wallWidgetVM: WallWidgetVM, allImages: List<MediaItem2>, postImageLink: DeepLinkPayload, imageIndex: Int) {
        val updateCallback = { sendPostMedia(wallWidgetVM.id, wallWidgetVM.socialActionVM.isEnabled, allImages, postImageLink, imageIndex) }

        // An unsubscribed user only gets a subscription request, so no media is sent. A subscribed
        // user on a post with required plans gets a SubscribeRequired event whose callback sends
        // the media only if a handler invokes it. Otherwise the media is sent at once, and a null
        // post sends nothing.
        if (subscriptionVM.isSubscribed()) {
            val post = wallWidgetVM.getPost() ?: return

            if (post.hasRequiredPlans()) {
                subscriptionVM.emit(CommentEvent.SubscribeRequired(post.requiredPlans, updateCallback))
            } else {
                updateCallback.invoke()
            }
        } else {
            subscriptionVM.requestSubscription()
        }
    }

    override fun onButtonClicked(wallWidgetVM: WallWidgetVM, buttonWidgetVM: ButtonStateHolder) {
        // If no button list is loaded, nothing is logged or emitted.
        val data = buttonWidgetVM.getButtons().value
        data?.let {
            // A group feed logs the detail event; otherwise a feed event is logged only when
            // groupKey is non-empty, with feedType defaulting to group. The emission below happens
            // in every case.
            if (groupFeed) {
                analyticsEventsFacade.postDetailActionButton(wallWidgetVM.id)
            } else if (!groupFeed && groupKey.isNotEmpty()) {
                analyticsEventsFacade.postFeedActionButton(wallWidgetVM.id, feedType ?: FeedType.group, groupKey)
            }
            observeLinkPreview().onNext(Triple(wallWidgetVM.id, wallWidgetVM.isHidden, it))
        }
    }

    override fun onHashTagClicked(wallWidgetVM: WallWidgetVM, hashTag: String) {
        observeFooter().onNext(hashTag)
    }

    override fun onAuthorClicked(wallWidgetVM: WallWidgetVM, author: AuthorViewModel) {
        // As in onNavigate, a null userId emits nothing.
        wallWidgetVM.authorWidgetVM.userId()?.let { observeCommentCount().onNext(it.toLong()) }
    }

    override fun onOpenPost(wallWidgetVM: WallWidgetVM) {
        wallWidgetVM.getPost()?.let { observePost().onNext(it) }
    }

    override fun onLinkClicked(wallWidgetVM: WallWidgetVM, linkWidgetVM: LinkState) {
        // Both the link data and its url must be non-null before anything is logged or emitted;
        // the analytics choice matches onButtonClicked.
        linkWidgetVM.linkData().value?.let { link ->
            link.url?.let { url ->
                if (groupFeed) {
                    analyticsEventsFacade.postDetailActionButton(wallWidgetVM.id)
                } else if (!groupFeed && groupKey.length > 0) {
                    analyticsEventsFacade.postFeedActionButton(wallWidgetVM.id, feedType ?: FeedType.group, groupKey)
                }
                observeAuthorState()
                        .onNext(LinkPostData(wallWidgetVM.id, url, wallWidgetVM.isHidden))
            }
        }
    }

    override fun onSubscribeRequired(wallWidgetVM: WallWidgetVM) {
        // Same comment-open path as onTapPost.
        PostCommentOpener({ id, isOpenKeyboard, requestCode ->
            postsCache.cache(wallWidgetVM.getPost())
            observeLikeState().onNext(Triple(id, isOpenKeyboard, requestCode))
        }, message).openComment(wallWidgetVM.id, wallWidgetVM.isMenuOpen)
    }
}
