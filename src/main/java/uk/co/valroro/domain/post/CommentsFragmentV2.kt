/*
 * Shows the comments of one post or file in a list, and drives the list through a
 * CommentsViewModel built from the fragment arguments and injected dependencies. onCreate prepares
 * the paywall navigator. onViewCreated creates the endless-list adapter, binds ViewModel state,
 * actions and events to views and navigation, then starts the first load. LiveData observers and
 * scoped Rx subscriptions render items, scroll to a comment, toggle the refresh spinner and set
 * the action bar and bottom navigation. They also add the commenting sheet to the child fragment
 * manager when asked. Subscriptions go into trash or per-stage CompositeDisposables, which
 * onDestroyView and onDestroy dispose by ScopeStage.
 */
package uk.co.valroro.domain.post

import app.account.AccountRepository
import actionbar.ActionBarConfig
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backstack.navigateBack
import billing.PaywallItem
import postscache.PostsV2Cache as PostsCache
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.comments.repository.CommentsRepositoryV2
import app.comments.AddCommentFragment
import app.comments.BaseFragment
import comments.CommentState
import comments.CommentType
import app.comments.CommentsViewModel
import dialogs.onSubscriptionUnavailable
import app.disposables.Disposer
import eventbus.DiscipleEventBus
import app.fragment.BackHandler
import app.ext.ViewModelFactory
import ext.applyNavigationColor
import haptics.Haptic
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import javax.inject.Inject
import dagger.hilt.android.AndroidEntryPoint
import lifecycle.SingleUseEvent
import app.mvvm.ScopeStage
import app.mvvm.ScopedDisposables
import mvvm.observeLive
import mvvm.observerOf
import mvvm.subscribeEventsIn
import mvvm.subscribeIn
import app.platform.NavigationHandler
import paywall.PaywallNavigator
import pipe.createMessagePipeObserver
import posting.PostOnWallNavigation
import app.posts.PostRepository
import app.posts.WallPost
import comments.CommentEvent
import subscription.SubscriptionViewModel
import theme.fragmentTheme
import theme.themeOf
import app.ext.ItemCounter
import app.fragment.Scrollable
import uk.co.valroro.activity.HomeActivity as BaseActivity
import uk.co.valroro.analytics.AnalyticsEventsFacade
import uk.co.valroro.disciple.core.deeplink.ButtonNavigation
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.domain.post.adapter.CommentEndlessList
import uk.co.valroro.kernel.messages.MessagePipeHandlerObserver
import uk.co.valroro.lippert.R
import uk.co.valroro.model.AssetType
import com.google.android.material.floatingactionbutton.FloatingActionButton as DFloatingActionButton
import uk.co.valroro.view.DiscipleRecyclerView
import app.navigation2.FeedNavigationPresenter as WallActionsHandler

    /**
     * The class is open and implements the disposal, scrolling, back-press and item-count
     * contracts; trash and commentsState are the overrides that hold its subscriptions.
     */
    open class CommentsFragmentV2 : BaseFragment(), ScopedDisposables,
        Disposer, Scrollable, BackHandler, ItemCounter {

    @Inject
    lateinit var appRepository: AppRepository

    @Inject
    lateinit var commentsRepository: CommentsRepositoryV2

    @Inject
    lateinit var postsCache: PostsCache

    @Inject
    lateinit var discipleEventBus: DiscipleEventBus

    @Inject
    lateinit var accountRepository: AccountRepository

    @Inject @DeepLinkExecutor.FragmentScoped
    lateinit var deepLinkExecutor: DeepLinkExecutor

    @Inject
    lateinit var postsRepository: PostRepository

    @Inject
    lateinit var subscriptionVM: SubscriptionViewModel

    @Inject
    lateinit var analyticsEventsFacade: AnalyticsEventsFacade

    @Inject
    lateinit var paywallNavigationFactory: PaywallNavigator.PaywallNavigatorFactory

    @Inject
    lateinit var postOnWallNavigation: PostOnWallNavigation
    @Inject
    lateinit var heptic: Haptic

    @Inject
    lateinit var buttonNavigation: ButtonNavigation
    /**
     * Created in onViewCreated and set to null in onDestroyView, so it is non-null only while a
     * view exists; every use goes through a safe call.
     */
    private var commentsList: CommentEndlessList? = null
    /**
     * Set only by showEditCommentSheet, so it stays null until the commenting bar is first
     * requested; while null, handleBack falls through to navigating back.
     */
    private var editCommentFragment: AddCommentFragment? = null
    /**
     * Assigned in onCreate; the paywall handlers read it later and must not run before onCreate
     * has finished.
     */
    lateinit var paywallNavigation: PaywallNavigator

    /**
     * Lazy because it calls requireView: the first access must come after the view exists, which
     * onViewCreated guarantees by binding it there; the snackbar lookup may yield null if the
     * activity has no such view.
     */
    private val messagePipeObserver: MessagePipeHandlerObserver by lazy {
        createMessagePipeObserver(
            this,
            requireView().findViewById<ConstraintLayout>(R.id.comments_root),
            activity?.findViewById<View>(R.id.error_snackbar)
        )
    }
    /**
     * Receives the post-deleted and edit-reset subscriptions created in this fragment.
     */
    override var trash: CompositeDisposable = CompositeDisposable()
    /**
     * Per-stage disposables exposed through commentsState; onDestroyView disposes the VIEW stage
     * and onDestroy the CREATE stage.
     */
    private val trashByType = mutableMapOf<ScopeStage, CompositeDisposable>()

    private lateinit var navigationHandler: NavigationHandler

    /**
     * A "-1" value is turned into null, as is a missing key, so the ViewModel gets either a real
     * comment ID or null; for example "-1" gives null while "abc" stays "abc".
     */
    private val commentIdArgument: String? by lazy { requireArguments().getString(COMMENT_ID, null).takeIf { it != "-1" } }
    /**
     * getLong yields 0 when the ID key is absent.
     */
    private val argumentId: Long by lazy { requireArguments().getLong(ID) }

    private val titleArgument by lazy {
        requireArguments().getString(TITLE, "")
    }

    /**
     * Defaults to POST when TYPE is absent; valueOf throws IllegalArgumentException for a name
     * that matches no CommentType constant.
     */
    private val commentTypeArgument by lazy {
        requireArguments().getString(TYPE, CommentType.POST.name).let { CommentType.valueOf(it) }
    }

    /**
     * Needs an attached context, so it can be read only after the fragment is attached; the
     * ViewModel receives this colour.
     */
    private val postTextColor by lazy {
        themeOf(requireContext()).getColor(
            "post_text"
        )
    }

    /**
     * ViewModelProvider scoped to this fragment returns the stored instance when one exists, so
     * the factory lambda, and with it the argument reads, runs only when no CommentsViewModel is
     * stored yet.
     */
    private val commentsViewModel: CommentsViewModel by lazy {
        val factory = ViewModelFactory {
            CommentsViewModel(
                argumentId,
                commentIdArgument,
                commentTypeArgument,
                titleArgument,
                postTextColor,
                postsRepository,
                commentsRepository,
                postsCache,
                appRepository,
                discipleEventBus,
                subscriptionVM,
                analyticsEventsFacade,
                heptic,
                requireActivity().application,
                accountRepository
            )
        }
        return@lazy ViewModelProvider(this, factory).get(CommentsViewModel::class.java)
    }

    /**
     * Kept for the fragment's lifetime, but attached in onViewCreated and detached in
     * onDestroyView, so its view-bound work follows the view.
     */
    val commentsActions: WallActionsHandler by lazy {
        WallActionsHandler(
            this,
            commentsViewModel.feedController,
            commentsViewModel,
            deepLinkExecutor,
            resources,
            accountRepository, postOnWallNavigation, buttonNavigation
        )
    }

    /**
     * A Highlight event opens the paywall with its items sorted by PaywallItem.comparator and
     * reduced to keys. An Other event calls onSubscriptionUnavailable. Any other event type is
     * ignored.
     */
    private fun handlePaywallEvent(event: CommentEvent) {
        if (event is CommentEvent.Highlight) {
            paywallNavigation.show(
                event.paywalls
                    .sortedWith(PaywallItem.comparator())
                    .map { item -> item.key }
                    .toList()
            ) { result ->
                when (result) {
                    is PaywallNavigator.PurchaseResult.PurchaseSuccess -> {
                        // Reload is requested before onUnlocked runs, so the unlock callback fires
                        // after the refresh has started; a cancelled or failed purchase changes
                        // nothing.
                        commentsViewModel.reload()
                        event.onUnlocked.invoke()
                    }

                    else -> {
                        //Do nothing
                    }
                }
            }
        } else if (event is CommentEvent.Other) {
            onSubscriptionUnavailable(this)
        }
    }

    /**
     * Clears the no-limits window flag as onCreateView does, pauses the ViewModel after the
     * superclass, then reapplies the bottom navigation visibility.
     */
    override fun onPause() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        super.onPause()
        commentsViewModel.pause()
        restoreBottomNav()
    }

    /**
     * Callback for the highlighted-comment LiveData. The single-use event is consumed here,
     * so a comment is only scrolled to once.
     */
    private fun observerHighlightCommment(event: SingleUseEvent<String>) {
        event.consume()?.let {
            scrollToComment(it)
        }
    }

    /**
     * Scrolls the comment list to the specified comment ID.
     * @param commentId The ID of the comment to scroll to.
     */
    private fun scrollToComment(commentId: String) {
        val recyclerView = requireView().findViewById<DiscipleRecyclerView>(R.id.recyclerView)
        // Returns without scrolling when the list uses a layout manager other than
        // LinearLayoutManager.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

        // If the adapter is gone or positionOf gives null, position 0 is used, so the list jumps
        // to the top.
        val position = commentsList?.positionOf(commentId) ?: 0

        // Offset 0 puts the target item's top edge at the top of the list.
        layoutManager.scrollToPositionWithOffset(position, 0)
    }


    /**
     * Order matters: the adapter must exist and be set on the RecyclerView before the ViewModel
     * and binders push items into it. load comes last, so the first state arrives with every
     * observer in place.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered on the view lifecycle, not the fragment's, so the adapter follows the view's
        // lifecycle events.
        commentsList = CommentEndlessList().also { adapter ->
            viewLifecycleOwner.lifecycle.addObserver(adapter)
        }
        navigationHandler = NavigationHandler.from(requireActivity())

        view.findViewById<DiscipleRecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(view.context)
            adapter = commentsList
        }

        // Bind the ViewModel to the adapter.
        commentsList?.setViewModel(commentsViewModel)
        // First access to messagePipeObserver, so its lazy view lookups run here, after the view
        // exists.
        messagePipeObserver.bind(this, commentsViewModel)

        bindViewModel(navigationHandler)

        // Bound to viewLifecycleOwner, so paywall events stop reaching handlePaywallEvent once the
        // view is destroyed.
        commentsViewModel.subscriptionEvents.observe(viewLifecycleOwner, ::handlePaywallEvent)

        commentsActions.attach(this)

        // Leave the screen once the post has been deleted.
        commentsViewModel.feedController.postDeleted
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { findNavController().navigateUp() }
            )
            .addTo(trash)

        // Pull-to-refresh only asks for a reload; the spinner is turned off through setRefreshing
        // when the refreshing LiveData changes.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            commentsViewModel.reload()
        }

        // Hides the activity's floating button for this screen; nothing in this class shows it
        // again.
        activity?.findViewById<DFloatingActionButton>(R.id.floating_button)?.visibility = View.GONE
        // Trigger initial load.
        commentsViewModel.load()
    }

    /**
     * Shows the paywall for the post's locked content and reloads the comments after a purchase.
     */
    private fun removeDeletedComments(post: WallPost) {
        // Called for each locked post the feed controller emits.
        paywallNavigation.show(
            post.paywalls
                .sortedWith(PaywallItem.comparator())
                .map { item -> item.key }
                .toList()
        ) { result ->
            when (result) {
                is PaywallNavigator.PurchaseResult.PurchaseSuccess -> {
                    commentsViewModel.reload()
                }
                else -> Unit // Non-success paths: do nothing
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before any view exists, so the paywall handlers bound later can always use it.
        paywallNavigation = paywallNavigationFactory.forFragment(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The flag is cleared here as well as in onPause, so it is off from the moment the view is
        // built.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        return inflater.inflate(R.layout.activity_comments_v2, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // CREATE-stage subscriptions outlive the view and are disposed only here.
        this.disposeScope(ScopeStage.CREATE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is removed from the RecyclerView and dropped so neither keeps the destroyed
        // view. The actions handler is detached and the ViewModel releases the edit sheet before
        // the VIEW stage is disposed.
        requireView().findViewById<DiscipleRecyclerView>(R.id.recyclerView).adapter = null
        commentsList = null
        commentsActions.detach()
        commentsViewModel.setEditCommentFragment(null)
        this.disposeScope(ScopeStage.VIEW)

        clearDisposables()
    }

    /**
     * The edit sheet handles back first. When it is null or declines, the fragment navigates back.
     * Either way the press is handled: the activity must not go back a second time.
     */
    override fun handleBack(): Boolean {
        (editCommentFragment?.handleBack() ?: false).also {
            if (!it) navigateBack(this)
        }
        return true
    }

    /**
     * The action bar controller is updated only when the host is a HomeActivity; the view
     * visibilities below are set in any host.
     */
    private fun applyToolbarState(config: ActionBarConfig) {

        (activity as? BaseActivity)?.let { it.actionBarController.update(it, config) }

        // NAVIGATIONS
        activity?.findViewById<View>(R.id.actionbar_layout)?.visibility = View.VISIBLE

        // getSpanCount returns View.GONE, so the bottom navigation is hidden while this screen
        // shows.
        activity?.findViewById<BottomNavigationView>(
            R.id.bottom_nav_view
        )?.visibility = getSpanCount()

        // This overrides the VISIBLE set a few lines above, so the final visibility follows
        // config.isActionBarVisible().
        activity?.findViewById<View>(R.id.actionbar_layout)
            ?.visibility = if (config.isActionBarVisible()) View.VISIBLE else View.GONE

        // itemCount holds the theme's "post_background" colour, and that colour is what is passed
        // here.
        applyNavigationColor(requireActivity(), itemCount)

        // TOOLBAR COLLAPSING

        val toolbar: Toolbar? =
            activity?.findViewById(R.id.tb)
        // A nullable cast, so a missing toolbar leaves params null and the updates below have no
        // effect.
        val params =
            toolbar?.layoutParams as AppBarLayout.LayoutParams?
        if (shouldCollapseToolbar()) {
            params?.scrollFlags =
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
            toolbar?.layoutParams = params
        } else {
            // shouldCollapseToolbar returns false, so this branch is the one taken and the toolbar
            // stays pinned; reassigning layoutParams makes the new flags apply.
            params?.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
            toolbar?.layoutParams = params
        }
    }

    private fun restoreBottomNav() {
        // Reuses getSpanCount as a visibility value, the same one applyToolbarState sets.
        activity?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.visibility = getSpanCount()
    }

    override fun getSpanCount(): Int =
        View.GONE

    /**
     * Resolves a theme colour on each read; it is not a count.
     */
    override val itemCount: Int get() = fragmentTheme(this).getColor("post_background")

    private fun shouldCollapseToolbar(): Boolean = false

    /**
     * Does nothing if the fragment is being removed or its activity is gone or finishing.
     * The sheet found in the container (for example after recreation) is reused; otherwise a new
     * one is created.
     */
    private fun showEditCommentSheet() {
        // 1) Lifecycle guards
        if (this.activity == null || (this.activity?.isFinishing == true) || this.isRemoving) return

        // The child fragment manager ties the sheet to this fragment and restores it along with
        // the fragment.
        val fm = this.childFragmentManager

        // 2) Resolve or create the sheet fragment
        editCommentFragment =
            fm.findFragmentById(containerId)
                    as AddCommentFragment?

        if (editCommentFragment == null) {

            // POST comments use AssetType.posts; every other CommentType uses AssetType.files.
            val type = if (commentType == CommentType.POST) AssetType.posts else AssetType.files

            editCommentFragment = AddCommentFragment.newInstance(argumentId, type)

            // commit runs asynchronously, but the field is already set, so the ViewModel receives
            // the new sheet in step 3 before it is attached.
            fm.beginTransaction()
                .replace(containerId, editCommentFragment!!, AddCommentFragment::class.java.simpleName)
                .commit()
        }

        // 3) Hand it off to the ViewModel
        commentsViewModel.setEditCommentFragment(editCommentFragment)

        // 4) Reset the edit state whenever the sheet asks for it
        editCommentFragment?.let { fragment ->
            fragment.resetEditComment()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { it.printStackTrace() },
                    onNext = { commentsViewModel.setEditing(it.toString(), false) }
                )
                .addTo(trash)
        }
    }

    /**
     * The action and event binders are registered in the VIEW stage, so disposing that stage in
     * onDestroyView ends them.
     */
    private fun bindViewModel(handler: NavigationHandler) {

        // State binders
        observeLive(this, commentsViewModel.state, observerOf(::renderCommentState))
        observeLive(this, commentsViewModel.actionBarConfig, observerOf(::applyToolbarState))
        observeLive(this, commentsViewModel.refreshing, observerOf(::setRefreshing))

        // Action binders
        subscribeIn(this, ScopeStage.VIEW, commentsViewModel.actions.links, { url ->
            commentsActions.openLink(handler, requireActivity(), url)
        }, commentsViewModel)
        subscribeIn(this, ScopeStage.VIEW, commentsViewModel.actions.postClicks, { postId ->
            commentsActions.openPost(handler, postId)
        }, commentsViewModel)

        // Delegating navigation & intent binders
        subscribeIn(this, ScopeStage.VIEW, commentsViewModel.actions.menuActions, { action ->
            commentsActions.handleMenuAction(action)
        }, commentsViewModel)
        subscribeIn(this, ScopeStage.VIEW, commentsViewModel.actions.imageClicks, { images ->
            commentsActions.openImages(handler, images)
        }, commentsViewModel)
        subscribeIn(this, ScopeStage.VIEW, commentsViewModel.actions.videoClicks, { video ->
            commentsActions.openVideo(handler, video)
        }, commentsViewModel)
        subscribeIn(this, ScopeStage.VIEW, commentsViewModel.actions.hashtagClicks, { hashtag ->
            commentsActions.openHashtag(handler, hashtag)
        }, commentsViewModel)
        subscribeIn(this, ScopeStage.VIEW, commentsViewModel.actions.profileClicks, { userId ->
            commentsActions.openProfile(handler, userId)
        }, commentsViewModel)

        // When the ViewModel reports a cancelled edit, the sheet cancels its edit; nothing happens
        // if the sheet was never shown.
        subscribeIn(this, ScopeStage.VIEW, commentsViewModel.editCancelled, { retryEdit() }, commentsViewModel)

        // Both scrollTarget here and highlightedComment below end in scrollToComment.
        subscribeEventsIn(this, ScopeStage.VIEW, commentsViewModel.scrollTarget, ::scrollToComment, commentsViewModel)

        observeLive(this, commentsViewModel.highlightedComment, observerOf(::observerHighlightCommment))

        // Opens the commenting bar once the ViewModel asks for it.
        observeLive(this, commentsViewModel.commentBarVisible, Observer { show ->
            if (show == true) {
                showEditCommentSheet()
            }
        })

        // Locked posts go to removeDeletedComments, which opens the paywall for them.
        subscribeEventsIn(
            this,
            ScopeStage.VIEW,
            commentsViewModel.feedController.lockedPosts,
            ::removeDeletedComments,
            commentsViewModel
        )
    }

    private fun renderCommentState(state: CommentState) {
        // If the view is gone and the adapter is null, the state is dropped.
        commentsList?.setItems(state.items, false)
    }

    private fun setRefreshing(refreshing: Boolean) {
        // requireView throws when there is no view, so this must run only while the view exists.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = refreshing
    }

    /**
     * The map that the ScopedDisposables helpers use to keep disposables per ScopeStage.
     */
    override val commentsState: MutableMap<ScopeStage, CompositeDisposable>
        get() = trashByType

    private val commentType: CommentType
        get() = commentTypeArgument

    /**
     * The same ID is used both to look up and to replace the sheet, so a restored sheet is found
     * rather than added twice.
     */
    private val containerId: Int
        get() = R.id.commenting_bar_container

    private fun retryEdit() {
        editCommentFragment?.cancelEdit()
    }

    companion object {
        const val TITLE = "title"
        const val TYPE = "type"
        const val ID = "ID" //post Id
        const val COMMENT_ID = "COMMENT_ID"

        /**
         * A null title is stored as null, and getString(TITLE, "") then returns "", because Bundle
         * falls back to the default for null values. A null commentId reads back as null, and the
         * type round-trips through its enum name.
         */
        fun createArgs(
            postId: Long,
            commentId: String? = null,
            scrollToComments: Boolean = false,
            title: String? = null,
            commentType: CommentType ): Bundle {
            return Bundle().also {
                it.putLong(ID, postId)
                it.putString(COMMENT_ID, commentId)
                it.putBoolean("scrollToCommentsSection", scrollToComments)
                it.putString(TITLE, title)
                it.putString(TYPE, commentType.name)
            }
        }
    }

    /** The comments' view model, as the composer under the list replies and edits through it. */
    @JvmName("commentsViewModelFor")
    fun getCommentsViewModel() = commentsViewModel

    /** The screen as Hilt injects it (the graph's action_to_comments opens this one). */
    @AndroidEntryPoint(CommentsFragmentV2::class)
    class EntryPoint : Hilt_CommentsFragmentV2_EntryPoint()
}
