/*
 * Shows a scrollable wall of posts in a fragment and turns the shared GroupFeedViewModel's state
 * and events into screen changes. onViewCreated builds the WallEndlessList adapter and the scroll
 * listener, registers every LiveData observer and Rx subscription, and only then calls
 * wallViewModel.start(). It also wires the activity-level floating button, info indicator and
 * follow button. Refresh events are taken only between onResume and onPause. onDestroyView
 * releases view-bound state in reverse, so nothing queued or subscribed touches the recycler after
 * its view is gone. The companion builders produce the argument bundles that the wall factory
 * reads when building the view model.
 */
package uk.co.valroro.domain.wall

import app.billing.domain.AccountSource
import app.account.AccountRepository
import actionbar.ActionBarConfig
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import postscache.PostsV2Cache
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import comments.CommentEvent
import dagger.hilt.android.AndroidEntryPoint
import common.resources.showDialogFragment
import app.ext.ViewModelFactory
import app.ext.setStatusBarColor
import app.groupmembers2.GroupFeedViewModel
import app.groupmembers2.WallFactory
import app.groupmembers2.WallType
import filters.FiltersDataSource
import app.fragment.RefreshSubscriber
import app.fragment.Scrollable
import groupnav.createSelectGroupNavigation
import app.navigation2.FeedNavigationPresenter
import invites.InviteTracker
import io.sentry.Sentry
import tn.WallWidget
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.wall_fragment_v2.*
import app.recycler.RecyclerListener
import app.mvvm.EndlessScrollListener
import app.mvvm.ScopeStage
import app.mvvm.ScopedDisposables
import app.mvvm.observerOf
import app.mvvm.observeField
import app.mvvm.booleanObserver
import app.mvvm.subscribe
import app.mvvm.subscribeCall
import app.mvvm.subscribeWithTimeout
import app.platform.NavigationHandler
import ui.messages.attachMessagePipeObserver
import paywall.PaywallNavigator
import paywall.fragmentNavigator
import posting.PostOnWallNavigation
import app.posts.WallPost
import routes.closeComments
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import state.LoadingState
import state.PostState
import theme.themeColors
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.activity.HomeActivity as BaseActivity
import uk.co.valroro.analytics.AnalyticsEventsFacade
import uk.co.valroro.disciple.core.deeplink.ButtonNavigation
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupMembershipRequestsResponse
import uk.co.valroro.disciple.core.repository.posts.model.value.SortType
import uk.co.valroro.domain.members.list.MembersFragment
import uk.co.valroro.domain.wall.adapter.WallEndlessList
import uk.co.valroro.kernel.messages.MessagePipeHandlerObserver
import uk.co.valroro.lippert.R
import uk.co.valroro.widgets.wall.members.OpenMembersData
import app.widget.click
import views.setIconDrawable

open class WallFragmentV2 : Fragment(), ScopedDisposables, Scrollable, RefreshSubscriber {

    /**
     * Holds one-off Rx work started by openNewMembers. It is cleared, not disposed, in
     * onDestroyView, so it can accept new work after the view is recreated.
     */
    val trash = CompositeDisposable()

    /**
     * Disposables grouped by lifecycle stage. The subscribe helpers add to the VIEW entry, and
     * disposeScope(ScopeStage.VIEW) empties it.
     */
    override val scopeDisposables: MutableMap<ScopeStage, CompositeDisposable> = mutableMapOf()

    /**
     * The refresh-event subscription. It is set only through setSubscription, filled in onResume
     * and cleared in onPause.
     */
    final override var subscription: io.reactivex.rxjava3.disposables.Disposable? = null
        private set

    override fun setSubscription(disposable: io.reactivex.rxjava3.disposables.Disposable?) {
        subscription = disposable
    }

    /**
     * Open so that subclasses can inflate another layout. That layout must still provide the
     * recycler, swipe_refresh and fragment_base_layout views used below.
     */
    open fun layoutResId(): Int = R.layout.wall_fragment_v2

    @Inject
    lateinit var filtersDataSource: FiltersDataSource

    @Inject
    lateinit var accountRepository: AccountRepository

    @Inject @DeepLinkExecutor.FragmentScoped
    lateinit var deepLinkExecutor: DeepLinkExecutor

    @Inject
    lateinit var postsV2Cache: PostsV2Cache

    @Inject
    lateinit var inviteTracker: InviteTracker

    @Inject
    lateinit var wallVmFactory: WallFactory

    @Inject
    lateinit var postOnWallNavigation: PostOnWallNavigation

    @Inject
    lateinit var analyticsEventsFacade: AnalyticsEventsFacade

    /**
     * Launches the paywall flow for locked posts and confirmed comment actions. Its result
     * callback decides whether the gated action goes ahead.
     */
    private val pagedLoader = fragmentNavigator()

    private val groupSelectNavigation = createSelectGroupNavigation(this)

    @Inject
    lateinit var buttonNavigation: ButtonNavigation

    @Inject
    lateinit var navigationHandler: NavigationHandler

    /**
     * Passed to wallVmFactory, so a subclass that overrides this gets a differently built view
     * model.
     */
    open val wallType: WallType = WallType.FEED

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set in onViewCreated and nulled in onDestroyView. Every use is null-safe, so callbacks that
     * arrive after the view is gone do nothing.
     */
    private var wallList: WallEndlessList? = null
    // Loads the next page of posts; posted by the scroll listener
    private var pendingRefresh: Runnable? = null
    /**
     * Kept so the same instance can be removed from the recycler in onDestroyView.
     */
    private var scrollListener: EndlessScrollListener? = null
    private var messageObserver: MessagePipeHandlerObserver? = null

    /**
     * The factory lambda runs only when the fragment's ViewModelStore has no GroupFeedViewModel
     * yet. It reads wallType and arguments at that moment, so later changes to either do not
     * rebuild the view model.
     */
    val wallViewModel: GroupFeedViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory { wallVmFactory.create(wallType, arguments) }).get(GroupFeedViewModel::class.java)
    }

    /**
     * Depends on wallViewModel, so touching it first also creates the view model. onResume reads
     * and clears its lastItemId.
     */
    open val headerViewModel: FeedNavigationPresenter by lazy {
        FeedNavigationPresenter(
            this,
            wallViewModel.postActionsSubVm,
            wallViewModel.messagePipeHandler,
            deepLinkExecutor,
            resources,
            accountRepository,
            postOnWallNavigation,
            buttonNavigation
        )
    }

    override fun onPause() {
        super.onPause()
        // Pairs with subscribeToRefreshEvents in onResume, so onRefreshEvent runs only while the
        // fragment is resumed.
        clearSubscription()
    }

    override fun onResume() {
        // Cleared before super.onResume, as in onCreateView, so returning from a screen that set
        // no-limits layout restores normal window insets.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        super.onResume()
        updateBottomNavVisibility()
        subscribeToRefreshEvents()
        wallViewModel.digestEmailSubVm.dismissWidget()

        // Syncs a post the header last opened. If the cache still has it, the wall copy is
        // replaced. Otherwise the post is removed from the wall. lastItemId is then reset so the
        // same post is not processed on the next resume.
        headerViewModel.lastItemId?.let {
            postsV2Cache.get(headerViewModel.lastItemId)?.let { post ->
                wallViewModel.postsSubVm.replacePost(it, post)
            } ?: wallViewModel.postsSubVm.removePost(it)
            headerViewModel.lastItemId = null
        }

        headerViewModel.lastItemId?.let {
            postsV2Cache.get(headerViewModel.lastItemId)?.let { post ->
                wallViewModel.postsSubVm.replacePost(it, post)
            }
        }
    }

    private fun updateBottomNavVisibility() {
        activity?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.visibility = bottomNavVisibility()
    }

    /**
     * Returns the centre of the floating button in its parent's coordinates, or (0, 0) when the
     * activity has no such button. Width is halved with integer division before being added to the
     * float position. For example, x = 100.6 and width = 57 gives 100.6 + 28 = 128.6, which rounds
     * to 129.
     */
    fun getFabCenter(): Pair<Int, Int> {
        val fab = floatingButton() ?: return Pair(0, 0)
        val x = (fab.x + (fab.width / 2)).roundToInt()
        val y = (fab.y + (fab.height / 2)).roundToInt()
        return Pair(x, y)
    }

    /**
     * The spinner shows only for LOADING. Touch interception is switched on for every other state
     * except NONE, and null counts as such a state.
     */
    private fun render(state: LoadingState?) {
        val isLoading = state == LoadingState.LOADING
        recycler.setInterceptTouchEvent(state != LoadingState.NONE)
        swipe_refresh.isRefreshing = isLoading
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        return inflater.inflate(layoutResId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list is registered as an observer of the view lifecycle, not the fragment lifecycle,
        // so it follows view recreation.
        val list = WallEndlessList(inviteTracker)
        viewLifecycleOwner.lifecycle.addObserver(list)
        wallList = list

        val layoutManager = LinearLayoutManager(view.context)
        recycler?.layoutManager = layoutManager
        recycler?.adapter = wallList
        // attach runs before start and before any observer is registered, so the view model
        // already has its activity when the first values arrive.
        wallViewModel.attach(requireActivity())
        // Created before WallScrollListener is added, because that listener's onLoadMore posts
        // this runnable.
        pendingRefresh = Runnable { wallViewModel.postsSubVm.loadMore() }

        val listener = WallScrollListener(layoutManager)
        scrollListener = listener
        recycler?.addOnScrollListener(listener)
        val itemListener = createListener()
        recycler?.setListener(itemListener)

        val msgPipeHandler = wallViewModel.messagePipeHandler
        wallList?.setMessagePipeHandler(msgPipeHandler)
        val rootView = fragment_base_layout

        // The snackbar anchor is looked up in the activity and may be null when the activity has
        // no error_snackbar view.
        messageObserver = attachMessagePipeObserver(rootView, activity?.findViewById<View>(R.id.error_snackbar))
        messageObserver?.observe(viewLifecycleOwner, msgPipeHandler)

        observeField(wallViewModel.digestEmailSubVm.snackbarEvent, Observer { event ->
            event.getContentIfNotHandled()?.let { showDigestEmailDialog() }
        })
        // These observers and the VIEW-stage subscriptions below are released by
        // disposeScope(ScopeStage.VIEW) in onDestroyView.
        observeField(wallViewModel.loadingState, observerOf(::render))
        observeField(wallViewModel.wallItems(), observerOf(::setPosts))
        observeField(wallViewModel.floatingButtonVisible, booleanObserver(::setFloatingButtonVisible, false))
        observeField(wallViewModel.actionBarSubVm.state, Observer { settings ->
            if (settings != null) {
                // Null settings are skipped, so the action bar keeps its last configuration.
                applyActionBarSettings(settings)
            }
        })
        observeField(wallViewModel.membershipRequests, observerOf(::onMembershipRequestsLoaded))
        headerViewModel.observeNavigation(this)
        wallViewModel.postRequests.observe(viewLifecycleOwner, Observer { handlePostRequest(it) })

        subscribeCall(ScopeStage.VIEW, wallViewModel.navigationEvents.openConversation, ::openConversation, msgPipeHandler)
        subscribe(ScopeStage.VIEW, wallViewModel.navigationEvents.openInvites, { openInvites() }, msgPipeHandler)
        subscribe(ScopeStage.VIEW, wallViewModel.openGroup, { pair ->
            openGroupWall(pair.first, pair.second)
        }, msgPipeHandler)
        subscribeCall(ScopeStage.VIEW, wallViewModel.openChatRoom, ::openChatRoom, msgPipeHandler)
        subscribe(ScopeStage.VIEW, wallViewModel.leaveGroupSubVm.closed, { closeWall() }, msgPipeHandler)
        subscribeCall(ScopeStage.VIEW, wallViewModel.membersSubVm.membersRelay, ::openNewMembers, msgPipeHandler)
        subscribe(ScopeStage.VIEW, wallViewModel.membershipRequestsSubVm.refreshSubject, { refreshFeed() }, msgPipeHandler)
        // the groups card's last row: the search, which opens on the groups to explore
        subscribe(ScopeStage.VIEW, wallViewModel.groupsCardSubVm.openSearchSubject, { app.platform.NavigationHandler.from(requireActivity()).openSearch(null) }, msgPipeHandler)
        subscribeCall(ScopeStage.VIEW, wallViewModel.postActionsSubVm.openLockedPost, ::openLockedPost, msgPipeHandler)
        wallViewModel.commentEvents.observe(viewLifecycleOwner, Observer { handleWallAction(it) })
        subscribeWithTimeout(ScopeStage.VIEW, wallViewModel.scrollToPosition, ::scrollToPosition, 500L, msgPipeHandler)
        // Called after every observer and subscription is in place, so the first values the view
        // model emits have a receiver.
        wallViewModel.start()
        swipe_refresh?.setOnRefreshListener {
            wallViewModel.refresh()
        }

        floatingButton()?.let {
            // The button belongs to the activity, so its icon and click handler are set again each
            // time this view is created.
            it.setIconDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ref_artist_new_post_button_icon))
            it.click { wallViewModel.onNewPostClicked() }
        }

        activity?.findViewById<ImageView>(R.id.info_indicator)?.let {
            it.click { wallViewModel.onInfoClicked() }
        }
        activity?.findViewById<View>(R.id.follow_button)?.click { wallViewModel.actionBarSubVm.toggleFollow() }
    }

    private fun setFloatingButtonVisible(visible: Boolean) {
        floatingButton()?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    open fun isTopLevel(): Boolean {
        // False when the fragment has no arguments or the flag is missing.
        return arguments?.getBoolean(ARG_IS_TOP_LEVEL) ?: false
    }

    fun showDigestEmailDialog() {
        // The string is the dialog fragment's tag. Both choices persist a preference. Dismissing
        // without choosing saves nothing.
        showDialogFragment("WallFragmentV2#showDigestEmailDialog") { builder ->
            builder.title = getString(R.string.email_stay_in_touch)
            builder.message = getString(R.string.email_stay_in_touch_text)
            builder.positiveText = getString(R.string.opt_in)
            builder.negativeText = getString(R.string.not_now)
            builder.onPositive {
                // Opting in sets both the digest and the global opt-in. Declining below passes
                // only the digest, leaving the global opt-in as savePreferences' default.
                wallViewModel.digestEmailSubVm.savePreferences(everything = true, global = true)
                val message: String = requireActivity().getString(R.string.email_updates_enabled)
                wallViewModel.messagePipeHandler.showMessage(message)
            }
            builder.onNegative {
                wallViewModel.digestEmailSubVm.savePreferences(everything = false)
            }
            builder.onDismiss { }
        }.show()
    }

    private fun onMembershipRequestsLoaded(state: GroupMembershipRequestsResponse) {
        // A response without meta is shown as a count of 0.
        wallViewModel.membershipRequestsSubVm.showHeader(state.meta?.totalCount ?: 0)
    }

    override fun onRefreshEvent() {
        // Jumps to the top without animation before reloading, then expands the app bar without
        // animation.
        recycler?.layoutManager?.scrollToPosition(0)
        wallViewModel.refresh()
        showAppBar()
    }

    open fun onSortTypeChanged(sortType: String?) {
        // Branches on wallViewModel.sortType. HOTTEST only reloads. RECENT also scrolls to the top
        // and shows the app bar through onRefreshEvent. Any other value does nothing.
        when (wallViewModel.sortType) {
            SortType.HOTTEST -> wallViewModel.refresh()
            SortType.RECENT -> onRefreshEvent()
            else -> {
            }
        }
    }

    companion object {
        /**
         * Private, so a Group can be passed in only through groupWallArgs.
         */
        private const val ARG_GROUP = "ARG_GROUP"
        const val ARG_GROUP_KEY = "ARG_GROUP_KEY"
        const val ARG_LEFT_ICON_MODE = "ARG_LEFT_ICON_MODE"
        const val ARG_IS_TOP_LEVEL = "ARG_IS_TOP_LEVEL"
        const val FRIEND_ID = "USER_ID"
        const val BADGE_KEY = "BADGE_KEY"
        private const val REQUEST_FRIENDSHIP_ON_START = "REQUEST_FRIENDSHIP_ON_START"
        /**
         * The wall type is stored by enum name, not as a Serializable.
         */
        private const val WALL_TYPE = "WALL_TYPE"

        /**
         * Account and friend walls are always top-level and use the back icon. A null badgeKey is
         * stored as a null string entry.
         */
        fun accountWallArgs(badgeKey: String? = null) =
            Bundle().apply {
                putSerializable(ARG_LEFT_ICON_MODE, LeftIconMode.BACK)
                putBoolean(ARG_IS_TOP_LEVEL, true)
                putString(WALL_TYPE, WallType.ACCOUNT.name)
                putString(BADGE_KEY, badgeKey)
            }

        /**
         * Identifies the group by key only, for callers that do not have a Group object.
         */
        fun groupKeyWallArgs(
            groupKey: String?,
            leftIconMode: LeftIconMode? = LeftIconMode.BACK,
            isTopLevel: Boolean = false) =
            Bundle().apply {
                putString(ARG_GROUP_KEY, groupKey)
                putSerializable(ARG_LEFT_ICON_MODE, leftIconMode)
                putBoolean(ARG_IS_TOP_LEVEL, isTopLevel)
                putString(WALL_TYPE, WallType.FEED.name)
            }

        fun groupWallArgs(
            group: Group,
            leftIconMode: LeftIconMode? = LeftIconMode.BACK,
            isTopLevel: Boolean = false) =
            Bundle().apply {
                putParcelable(ARG_GROUP, group)
                putSerializable(ARG_LEFT_ICON_MODE, leftIconMode)
                putBoolean(ARG_IS_TOP_LEVEL, isTopLevel)
                putString(WALL_TYPE, WallType.FEED.name)
            }

        /**
         * requestFriendship is stored under a private key, so only this builder can set it.
         */
        fun friendWallArgs(
            userId: String,
            requestFriendship: Boolean,
            badgeKey: String?) =
            Bundle().apply {
                putSerializable(ARG_LEFT_ICON_MODE, LeftIconMode.BACK)
                putBoolean(ARG_IS_TOP_LEVEL, true)
                putString(WALL_TYPE, WallType.FRIEND.name)
                putString(FRIEND_ID, userId)
                putBoolean(REQUEST_FRIENDSHIP_ON_START, requestFriendship)
                putString(BADGE_KEY, badgeKey)
            }
    }

    private fun createListener(): RecyclerListener {
        return object : RecyclerListener {
            override fun onItemSelected(position: Int) {
                // Positions outside the current items are ignored. With a null or empty list,
                // every position is ignored because the size is 0.
                val size = wallList?.items?.size ?: 0
                if (position in 0 until size) {
                    wallViewModel.onItemSelected(position) { scrollToPosition(it) }
                }
            }

            override fun onSelectionCleared() {
            }
        }
    }

    private fun refreshFeed() {
        wallViewModel.reloadFeed()
    }

    private fun openChatRoom(chatRoomKey: String?) {
        NavigationHandler.from(requireActivity()).openChatRoom(chatRoomKey)
    }

    fun handlePostRequest(state: PostState?) {
        // A null state means there is no request and is ignored.
        state ?: return
        // When the caller has not chosen a group, the user picks one first. The composer then
        // opens for that group's key with selectGroup set to true.
        if (state.selectGroup) {
            groupSelectNavigation.launchSelection { group ->
                showDigestDialog(PostState(group.key, true))
            }
        } else {
            showDigestDialog(state)
        }
    }

    private fun openInvites() {
        NavigationHandler.from(requireActivity()).openInvites()
    }

    private fun openGroupWall(group: Group, isTopLevel: Boolean) {
        // A non-top-level wall pops itself off the nav back stack before the new group opens, so
        // walls do not pile up. A top-level wall stays underneath.
        if (!isTopLevel) {
            findNavController().popBackStack()
        }
        activity?.let { NavigationHandler.from(it).openGroup(group, isTopLevel) }
    }

    private fun closeWall() {
        activity?.let {
            // The invite tracker is told about the close only when an activity is present and the
            // screen was closed through it.
            NavigationHandler.from(it).closeScreen()
            inviteTracker.onClosed()
        }
    }

    private fun openConversation(userKey: String?) {
        activity?.let { activity ->
            userKey?.let { key ->
                NavigationHandler.from(activity).openConversation(key, "", accountRepository.getCurrentAccount()!!.id.toLong(), true)
            }
        }
    }

    private fun openNewMembers(data: OpenMembersData) {
        // Does nothing when the fragment is detached.
        activity ?: return
        when (data.type) {
            // For new-member lists, the badge is cleared before the members screen opens. If
            // clearing fails, the error goes to Sentry and the members screen does not open. A
            // GROUP_NEW entry with no group key opens nothing.
            MembersFragment.MemberType.GROUP_NEW -> {
                val groupKey = data.groupKey
                if (groupKey != null) {
                    trash.add(filtersDataSource.clearGroupNewMembersBadge(groupKey).subscribe({ navigationHandler.openMembers() }, { Sentry.captureException(it) }))
                }
            }
            MembersFragment.MemberType.APP_NEW -> trash.add(filtersDataSource.clearAppNewMembersBadge().subscribe({ navigationHandler.openMembers() }, { Sentry.captureException(it) }))
            else -> navigationHandler.openMembers()
        }
    }

    fun applyActionBarSettings(actionBarSettings: ActionBarConfig) {
        val bottomNav = activity?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        bottomNav?.visibility = bottomNavVisibility()
        activity?.findViewById<View>(R.id.actionbar_layout)?.visibility =
            if (actionBarSettings.isVisible()) View.VISIBLE else View.GONE
        val visibility = bottomNavVisibility()
        bottomNav?.visibility = visibility
        // The status bar follows the bottom bar: it uses the theme's top bar colour when the
        // bottom bar is visible and black when it is not.
        val statusBarColor = if (visibility == View.VISIBLE) themeColors().color("top_bar_background") else Color.BLACK
        requireActivity().setStatusBarColor(statusBarColor)
        (activity as? BaseActivity)?.let { it.actionBarController.update(it, actionBarSettings) }
        // The info indicator is shown only for group action bars whose view model reports info.
        activity?.findViewById<View>(R.id.info_indicator)?.visibility =
            if (actionBarSettings is ActionBarConfig.GroupConfig && wallViewModel.hasInfo()) View.VISIBLE else View.GONE
        val tb = activity?.findViewById<Toolbar>(R.id.tb)
        // The cast throws a ClassCastException if the toolbar's parent is not an AppBarLayout. It
        // yields null when there is no toolbar.
        val lp = tb?.layoutParams as AppBarLayout.LayoutParams?
        if (isTopLevel()) {
            // Top-level walls let the toolbar scroll away and come back on any upward scroll.
            // Other walls clear the flags so the toolbar stays pinned. Reassigning layoutParams
            // makes the new flags take effect.
            lp?.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS)
            tb?.layoutParams = lp
        } else {
            lp?.setScrollFlags(0)
            tb?.layoutParams = lp
        }
    }

    private fun showDigestDialog(state: PostState) {
        // The floating button's centre is passed as the click origin. It is (0, 0) when the button
        // is absent.
        val (coordinateX, coordinateY) = getFabCenter()
        // Opens the post composer. The completion callback reloads the wall so a new post shows
        // up.
        postOnWallNavigation.open(
            this,
            PostOnWallNavigation.Params(
                state.groupKey,
                posVal = state.selectGroup,
                clickX = coordinateX,
                clickY = coordinateY
            )
        ) { wallViewModel.refresh() }
    }

    private fun scrollToPosition(position: Int) {
        // Uses recycler directly, without a null check, so this is reached only through the
        // VIEW-scoped subscription, which is disposed in onDestroyView.
        recycler.smoothScrollToPosition(position)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter reference is dropped first, so callbacks still running during teardown hit
        // the null checks.
        wallList = null
        trash.clear()
        // Disposing the VIEW scope before detaching the adapter stops further emissions from
        // reaching views that are being torn down.
        disposeScope(ScopeStage.VIEW)
        headerViewModel.refreshViews()
        recycler.adapter = null
        recycler.setListener(null)
        scrollListener?.let { recycler.removeOnScrollListener(it) }
        swipe_refresh.setOnRefreshListener(null)
        scrollListener = null
        // Removes any queued loadMore so it cannot run after the view is gone. The runnable itself
        // is replaced in the next onViewCreated.
        pendingRefresh?.let { this.mainHandler.removeCallbacks(it) }
    }

    fun showAppBar() {
        // Expands without animation. Nothing happens when the activity has no appbar view.
        activity?.findViewById<AppBarLayout>(R.id.appbar)?.setExpanded(true, false)
    }

    /**
     * Looks the button up in the activity's view tree, not this fragment's. requireActivity throws
     * an IllegalStateException when the fragment is detached.
     */
    fun floatingButton(): FloatingActionButton? = requireActivity().findViewById<FloatingActionButton>(R.id.floating_button)

    private fun setPosts(wallList: List<WallWidget>) {
        this.wallList?.setItems(wallList, true)
    }

    @AndroidEntryPoint(WallFragmentV2::class)
    class EntryPoint : Hilt_WallFragmentV2_EntryPoint()

    private fun handleWallAction(event: CommentEvent) {
        when (event) {
            is CommentEvent.Confirm -> pagedLoader.launch(
                (emptyList<AccountSource>() + AccountSource.defaults()).map { it.key() }.toSet()
            ) { result ->
                if (result is PaywallNavigator.PurchaseResult.PurchaseSuccess) {
                    event.onConfirm()
                }
            }
            is CommentEvent.Cancel -> closeComments()
            else -> Unit
        }
    }

    /**
     * The paywall receives the union of the post's required plans and the defaults, deduplicated
     * by key. For example, required [A] plus defaults [A, B] gives {A, B}. The post opens only
     * after PurchaseSuccess.
     */
    private fun openLockedPost(post: WallPost) {
        pagedLoader.launch(
            (post.requiredPlans + AccountSource.defaults()).map { it.key() }.toSet()
        ) { result ->
            if (result is PaywallNavigator.PurchaseResult.PurchaseSuccess) {
                navigationHandler.openPost(post.id.toLong(), false)
            }
        }
    }

    inner class WallScrollListener(layoutManager: LinearLayoutManager) : EndlessScrollListener(layoutManager) {
        override fun onLoadMore() {
            // Posting defers loadMore until the current scroll callback has returned. It also
            // gives onDestroyView a handle to cancel the call.
            pendingRefresh?.let(mainHandler::post)
        }

        override fun onApproachingEnd(direction: Int) {
        }

        override fun onVisibleRangeChanged(firstVisibleItem: Int, lastVisibleItem: Int) {
            // Reports the visible item range to the adapter on every change. It does nothing once
            // the view has been destroyed.
            wallList?.setVisibleRange(firstVisibleItem, lastVisibleItem)
        }
    }
}
