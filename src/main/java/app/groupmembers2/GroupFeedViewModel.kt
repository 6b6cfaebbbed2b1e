package app.groupmembers2

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import app.account.AccountRepository
import app.account.AccountNotificationsRepository
import app.comment.view.WallWidgetVM
import app.disposables.Disposer
import app.host.CommentHost
import app.navigation2.WallActionsHandler
import app.posts.PostRepository
import app.posts.WallPost
import comments.CommentEvent
import groups.GroupsRepository
import haptics.HapticFeedback
import hashtags.HashtagsRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import members.MembersRepository
import postscache.PostsV2Cache
import resource.Resource
import state.LoadingState
import state.PostState
import subscription.SubscriptionViewModel
import tn.WallWidget
import tracking.MediaType
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.analytics.AnalyticsEventsFacade
import uk.co.valroro.analytics.FeedType
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupMembershipRequestsResponse
import uk.co.valroro.disciple.core.kernel.model.value.MembershipType
import uk.co.valroro.disciple.core.kernel.model.value.UserRole
import uk.co.valroro.disciple.core.repository.posts.model.value.SortType

/**
 * A wall: its posts ([postsSubVm]) below its cards (the group, the e-mail digest, the invitation,
 * the new members, the groups, the requests to join), its top bar, and what a tap on it asks of the screen. [WallFactory]
 * makes it and its parts for the wall that a screen shows; [messagePipeHandler] shows what they tell the member.
 */
open class GroupFeedViewModel(
    val groupKey: String?,
    private var group: Group?,
    private val groupsRepository: GroupsRepository,
    private val membersRepository: MembersRepository?,
    subscriptionVM: SubscriptionViewModel,
    val postActionsSubVm: PostActions,
    val postsSubVm: PostTextViewModel,
    val membersSubVm: GroupMembersViewModel,
    val digestEmailSubVm: EmailDigestViewModel,
    val groupsCardSubVm: GroupListViewModel,
    val actionBarSubVm: ActionBarViewModel,
    val inviteSubVm: InviteWallPresenter,
    val groupHeaderSubVm: GroupWallViewModel,
    val membershipRequestsSubVm: GroupHeaderViewModel,
    val messagePipeHandler: CommentHost,
    requestTrash: Disposer,
    private val canPost: () -> Boolean
) : ViewModel(), CommentHost by messagePipeHandler, Disposer by requestTrash {

    val leaveGroupSubVm = LeaveGroup()
    val navigationEvents = NavigationEvents(PublishSubject.create(), inviteSubVm.dismissRelay)

    val openGroup: PublishSubject<Pair<Group, Boolean>> = PublishSubject.create()
    val openChatRoom: PublishSubject<String?> = PublishSubject.create()
    val scrollToPosition: PublishSubject<Int> = PublishSubject.create()
    val postRequests = MutableLiveData<PostState>()
    val membershipRequests = MutableLiveData<GroupMembershipRequestsResponse>()
    var sortType = SortType.RECENT

    val loadingState: LiveData<LoadingState> = postsSubVm.resource.map { if (it is Resource.Loading) LoadingState.LOADING else LoadingState.NONE }
    val floatingButtonVisible: LiveData<Boolean> = postsSubVm.resource.map { it !is Resource.Loading && canPost() }

    /** The paywall's requests that the posts make, each once. */
    val commentEvents: LiveData<CommentEvent> = MediatorLiveData<CommentEvent>().apply {
        addSource(subscriptionVM.events()) { event -> event.getContentIfNotHandled()?.let { value = it } }
    }

    init {
        postsSubVm.showCards(groupHeaderSubVm.state, digestEmailSubVm.settingsEvent, inviteSubVm.widgetState, membersSubVm.groupNewMembersState, membersSubVm.appNewMembersState, groupsCardSubVm.state, membershipRequestsSubVm.state)
        trash.add(membershipRequestsSubVm.refreshSubject.subscribe { loadMembershipRequests() })
    }

    /** The wall's rows: its cards, then its posts. */
    open fun wallItems(): LiveData<List<WallWidget>> = postsSubVm.posts

    /** The wall's screen is shown in [activity]; the wall needs nothing of it but its views. */
    fun attach(activity: FragmentActivity) {
        currentActivity = activity
    }

    /** The activity that shows the wall, while it does. */
    protected var currentActivity: FragmentActivity? = null

    /** Loads the wall: its group (the activity feed's when none is named), its cards and its first posts. */
    open fun start() {
        trash.add(groupsRepository.getGroups().observeOn(AndroidSchedulers.mainThread()).subscribe({ groups ->
            (group ?: groups.firstOrNull { if (groupKey == null) it.isActivityFeed else it.key == groupKey })?.let(::showGroup)
        }, { this(it) }))
        postsSubVm.loadFirst()
        // a hashtag's wall has no group: its bar shows whether the member follows it
        if (Group.isGroupKey(groupKey)) actionBarSubVm.refreshFollowState()
    }

    private var digestAsked = false

    private fun showGroup(group: Group) {
        this.group = group
        actionBarSubVm.setGroup(group)
        digestEmailSubVm.setGroup(group)
        // The digest asks only on the wall of a group that the member is active in, so it looks once the group is known,
        // and once a wall: a view made again (back on its tab) does not ask again
        if (!digestAsked) digestEmailSubVm.loadPreferences()
        digestAsked = true
        membersSubVm.loadNewMembers(group)
        inviteSubVm.maybeShowInviteWall(group)
        // Membership requests load only for admins of private groups.
        if (group.membershipType == MembershipType.PRIVATE && group.userRole == UserRole.ADMIN) loadMembershipRequests()
        // A group's wall opens with the group's card; the feed has none.
        if (groupKey != null && !Group.isGroupKey(groupKey)) groupHeaderSubVm.showGroup(group)
    }

    /** The group's requests to join, for a group's wall. */
    private fun loadMembershipRequests() {
        val key = groupKey?.takeUnless { Group.isGroupKey(it) } ?: return
        trash.add((membersRepository ?: return).loadGroupRequests(key).subscribe({ membershipRequests.value = GroupMembershipRequestsResponse(GroupMembershipRequestsResponse.Meta(it.items.size)) }, { this(it) }))
    }

    open fun refresh() = postsSubVm.loadFirst()

    open fun reloadFeed() = refresh()

    /** A new post: on the wall's group, or, on the feed, on a group that the member picks first. */
    fun onNewPostClicked() {
        postRequests.value = PostState(groupKey ?: group?.key.takeUnless { group?.isActivityFeed == true }, groupKey == null)
        // handled as it is set: a view made again (back from the composer) finds none to repeat
        postRequests.value = null
    }

    /** Whether the wall is a group's, which has its information (the feed's and a hashtag's have none). */
    fun hasInfo() = group != null && groupKey != null && !Group.isGroupKey(groupKey)

    /** The group's information, for a group's wall. */
    fun onInfoClicked() {
        val group = group?.takeIf { hasInfo() } ?: return
        currentActivity?.let { app.platform.NavigationHandler.from(it).openGroupInfo(group) }
    }

    fun onItemSelected(position: Int, scrollTo: (Int) -> Unit) = scrollTo(position)

    override fun onCleared() {
        currentActivity = null
        trash.clear()
        postsSubVm.dispose()
        actionBarSubVm.dispose()
        membersSubVm.dispose()
        groupsCardSubVm.disposables.clear()
    }

    class PostActions(
        analyticsEventsFacade: AnalyticsEventsFacade,
        postsCache: PostsV2Cache,
        subscriptionVM: SubscriptionViewModel,
        message: MutableLiveData<CommentHost.HostMessage>,
        requestTrash: () -> Disposer,
        postsRepository: PostRepository,
        accountRepository: AccountRepository,
        groupKey: String?
    ) : WallActionsHandler(analyticsEventsFacade, postsCache, subscriptionVM, message, requestTrash, postsRepository, accountRepository, false, FeedType.feed, groupKey ?: "") {
        val openLockedPost: PublishSubject<WallPost> = PublishSubject.create()

        override fun onSubscribeRequired(wallWidgetVM: WallWidgetVM) {
            wallWidgetVM.getPost()?.let(openLockedPost::onNext)
        }
    }

    /** The screens that the wall's cards open: a conversation with a member, the invitation. */
    class NavigationEvents(val openConversation: PublishSubject<String?>, val openInvites: PublishSubject<Boolean>)

    /** Leaving the group closes its wall; the group's menu that leaves it comes with the group screens. */
    class LeaveGroup {
        val closed: PublishSubject<Unit> = PublishSubject.create()
    }
}
