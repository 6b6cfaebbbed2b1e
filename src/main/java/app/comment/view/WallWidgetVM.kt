/*
 * Holds the state of one wall post and creates a view model for each child widget. Each child view
 * model gets this instance as its listener, so every child event reaches the WallWidgetController
 * with this instance attached. setPost is the single entry for new post data: it stores the post,
 * publishes it to postObservable for the ribbon and hands it to bindParts. applyPaywallPlans
 * reworks the stored post once subscription state is known and then refreshes the image list.
 * WallWidget only observes componentsLiveData and postObservable and writes neither.
 */
package app.comment.view

import android.app.Application
import app.posts.settings
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.button.ButtonStateHolder
import app.button.ButtonStateListener
import app.link.LinkCallback
import app.link.LinkState
import app.model.SegmentListener
import app.posts.DeepLinkPayload
import app.posts.MediaItem2
import app.posts.WallPost
import author.AuthorTapListener
import authors.AuthorViewModel
import app.viewmodel.Identifiable
import dotmenu.ContextMenuListener
import dotmenu.DotMenuViewModel
import dotmenu.MenuItem2
import haptics.HapticFeedback
import poll.PollListener
import poll.PollPresenter
import postmedia.MediaClickListener
import postmedia.PostMediaStore
import processing.ProcessingState
import social.AuthorListener
import social.SocialActionVM
import paywall.Paywall
import uk.co.valroro.widgets.paragraph.ParagraphWidgetVM

class WallWidgetVM(
    override val id: String,
    val isHidden: Boolean,
    private val heptic: HapticFeedback,
    private val feedController: WallWidgetController,
    val application: Application
) : Identifiable,
    AuthorListener,
    ContextMenuListener,
    AuthorTapListener,
    MediaClickListener,
    SegmentListener,
    ButtonStateListener,
    PollListener,
    LinkCallback{

    /**
     * Every helper here reads this, and only setPost assigns it.
     */
    private var post: WallPost? = null
    val componentsLiveData = MutableLiveData<List<WallComponent>>()
    var selectedHashTag: String? = null

    /**
     * Kept private so outside code sees only the read-only postObservable. Null is published as
     * well, which hides the ribbon in WallWidget.
     */
    private val postLiveData = MutableLiveData<WallPost?>()
    val postObservable: LiveData<WallPost?> = postLiveData

    /**
     * WallWidget binds these exact objects to its children, so their events come back through the
     * overrides below.
     */
    val authorWidgetVM = AuthorViewModel(this)
    val paragraphWidgetVM = ParagraphWidgetVM(this)
    val processingState = ProcessingState()
    val linkWidgetVM = LinkState(this)
    val pollWidgetVM = PollPresenter(this)
    val buttonWidgetVM = ButtonStateHolder(this)
    val imageListVM = PostMediaStore(this)
    val socialActionVM = SocialActionVM(application, heptic, this)
    val dotMenuVM = DotMenuViewModel(this)

    var isRefreshing: Boolean = false
    var isMenuOpen: Boolean = false

    /**
     * LiveData.value must be set on the main thread. bindParts runs only for a non-null post, so
     * passing null clears the stored post and the ribbon without touching the child view models
     * here.
     */
    fun setPost(post: WallPost?) {
        this.post = post
        postLiveData.value = post
        post?.let(::bindParts)
    }

    fun getPost(): WallPost? = post

    /** What the post allows under it, and its key for whether comments are open (the comments screen's header). */
    val postSettings: app.posts.PostSettings get() = post?.settings ?: app.posts.PostSettings(commentsClosed = false)
    /**
     * With no post or no settings, the fallback has comments open and the key is null; only
     * commentsClosed = true yields CLOSED.
     */
    val commentStateKey: String? get() = if (postSettings.commentsClosed) app.model.CommentState.CLOSED else null

    override fun onAuthorTapped(authorWidgetVM: AuthorViewModel) {
        feedController.onAuthorTapped(this, this.authorWidgetVM)
    }

    override fun onAuthorClicked(authorWidgetVM: AuthorViewModel) {
        feedController.onAuthorClicked(this, authorWidgetVM)
    }

    override fun onCommentClicked(title: Long) {
        feedController.onCommentClicked(this, title)
    }

    override fun onMenuClicked(menu: DotMenuViewModel) {
        feedController.onMenuClicked(this, menu)
    }

    fun onPostDetailsClicked() {
        feedController.onOpenPost(this)
    }

    override fun onWidgetBound() {
        feedController.onWidgetBound(this)
    }

    override fun onViewAttached() {
        feedController.onViewAttached(this)
    }

    override fun onSelectedChanged(selected: Boolean) {
        feedController.onSelectedChanged(this, selected)
    }

    override fun onWidgetRetry() {
        feedController.onWidgetRetry(this)
    }

    /**
     * Taps are dropped while the post is loading. In every other case, even with no post, the host
     * is told a subscription is required.
     */
    fun onWidgetClicked() {
        val post = this.post
        if (post != null && post.isLoading) {
            return
        }
        feedController.onSubscribeRequired(this)
    }

    /**
     * Example: required plan names {A, B} and subscribed paywall ids {B, C} meet in {B}. With
     * isSubscribable true, the post is copied with no required plans and isLoading false, so the
     * ribbon disappears. With isSubscribable false or no overlap, the same post is republished
     * unchanged. Plan names are compared with paywall ids, so both must use one naming. Nothing
     * happens without a stored post.
     */
    fun applyPaywallPlans(isSubscribable: Boolean, paywallPlans: List<Paywall.PaywallPlan>) {
        var post = this.post ?: return
        val premiumPlans = post.requiredPlans.map { it.name }.toSet()

        val planIds = paywallPlans.filter { it.isSubscribed }.map { it.id }.toSet()
        val premiumPaywallPostPlans = premiumPlans.intersect(planIds)

        // Drops the plan restriction when one of the post's required plans is among the filtered paywall plans
        if (isSubscribable && premiumPaywallPostPlans.isNotEmpty()) {
            post = post.copy(requiredPlans = emptyList(), isLoading = false)
        }
        setPost(post)
        // Runs after setPost so the image list gets the possibly copied post.
        imageListVM.refreshState(post)
    }

    override fun onDismiss() {
        feedController.onTapPost(this)
    }

   /**
    * Inserts this instance and passes the menu, item, flag and anchor to the host unchanged.
    */
   override fun showMenu(
       activity: FragmentActivity,
       menu: DotMenuViewModel,
       item: MenuItem2,
       isSelectable: Boolean?,
       anchor: IntArray
   ) = feedController.showMenu(activity, this, menu, item, isSelectable, anchor)

    override fun onHashtagClicked(hashTag: String) {
        feedController.onHashTagClicked(this, hashTag)
    }

    override fun onMediaClicked(postImageImageLink: DeepLinkPayload, allImages: List<MediaItem2>, index: Int) = feedController.onImageClicked(this, allImages, postImageImageLink, index)

    override fun onLinkReady(linkViewModel: LinkState) = feedController.onLinkClicked(this, linkViewModel)

    override fun onPollOptionSelected(pollWidgetVM: PollPresenter, pollOptionId: Long) = feedController.onPollOptionSelected(this, pollWidgetVM, pollOptionId)

    override fun onStateChanged(buttonWidgetVM: ButtonStateHolder) {
        feedController.onButtonClicked(this, buttonWidgetVM)
    }

    /**
     * Null when there is no post or the post has no paragraph.
     */
    fun getPostTitle(): String? = post?.paragraph?.content

}
