/*
 * Shows a paged, refreshable list of people from one source, chosen by MemberType: group members,
 * admins, event attendees, post likes, friends or group join requests. Callers build the arguments
 * with createArgs, and onCreate unpacks them and starts the first load at once, so the type and id
 * must be set before reloadContent runs. Once the view exists, the view model's elements go to
 * GroupMembersAdapter. Row taps come back to handleItemAction as integer codes that either open a
 * profile or ask the view model to act on a request. View model messages are routed through an
 * observer tied to the activity's error snackbar view.
 */
package uk.co.valroro.domain.members.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModelProvider
import actionbar.ActionBarConfig
import friendrequests.EventTracker
import eventbus.DiscipleEventBus
import app.groupmembers3.GroupMemberItem
import app.groupmembers3.GroupMembersAdapter
import app.groupmembers3.GroupMembersViewModel
import javax.inject.Provider
import javax.inject.Inject
import dagger.hilt.android.AndroidEntryPoint
import ui.messages.attachMessagePipeObserver
import app.platform.DeepLinkHandler
import app.fragment.RecyclerFragment
import resource.Resource
import app.platform.NavigationHandler
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.kernel.messages.MessagePipeHandlerObserver
import uk.co.valroro.lippert.R
import app.ext.ViewModelFactory

/**
 * Lists group members, event attendees, post likes, friends and group requests.
 */
abstract class MembersFragment : RecyclerFragment() {

    @Inject lateinit var viewModelProvider: Provider<GroupMembersViewModel>
    @Inject lateinit var navigator: DeepLinkHandler
    @Inject lateinit var eventTracker: EventTracker
    @Inject lateinit var resourceProvider: DiscipleEventBus
    @Inject lateinit var appRepository: AppRepository

    /**
     * Lazy, so the snackbar view is looked up in the activity on first use, in onCreateView; if
     * the fragment has no activity then, a null view is passed.
     */
    private val messagePipeObserver: MessagePipeHandlerObserver by lazy {
        attachMessagePipeObserver(null, activity?.findViewById(R.id.error_snackbar))
    }

    override fun getSpanCount() = 8
    @LayoutRes override fun getLayoutResId() = R.layout.fragment_group_info_members

    private var argId = ""
    private var argName = ""
    private var argUserId: Long? = 0
    private var argType = MemberType.GROUP
    private var sectionTitle: String? = null

    /**
     * Created on first access, in the reloadContent call from onCreate, and only touched from the
     * main thread, hence no lazy locking; ViewModelFactory builds it from the injected provider.
     */
    private val viewModel: GroupMembersViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get)).get(GroupMembersViewModel::class.java)
    }
    /**
     * The messaging feature flag is read once, when the adapter is first built, and is not re-read
     * afterwards.
     */
    private val adapter: GroupMembersAdapter by lazy {
        GroupMembersAdapter(
            canManage = appRepository.appFeatures().messagingEnabled(),
            onClick = { data, action -> handleItemAction(data, action) }
        )
    }

    companion object {

        private const val ARG_ID = "ARG_ID"
        private const val ARG_NAME = "ARG_NAME"
        private const val ARG_USER_ID = "ARG_USER_ID"
        private const val ARG_TYPE = "ARG_TYPE"
        private const val ARG_SECTION_TITLE = "ARG_SECTION_TITLE"

        fun createArgs(id: String, name: String?, userId: Long, type: MemberType,
                       sectionTitle: String?): Bundle {
            val args = Bundle()
            args.putString(ARG_ID, id)
            args.putString(ARG_NAME, name)
            args.putLong(ARG_USER_ID, userId)
            // The type is stored by ordinal, so reordering MemberType changes what existing
            // argument bundles decode to.
            args.putInt(ARG_TYPE, type.ordinal)
            args.putString(ARG_SECTION_TITLE, sectionTitle)
            return args
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            argId = args.getString(ARG_ID) ?: ""
            // A missing ARG_TYPE reads as 0, which decodes to GROUP.
            argType = MemberType.values()[args.getInt(ARG_TYPE, 0)]
            // getLong returns 0 when the key is absent, so argUserId is never null here.
            argUserId = args.getLong(ARG_USER_ID)
            sectionTitle = args.getString(ARG_SECTION_TITLE)
        }

        reloadContent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        recyclerView?.adapter = adapter
        // Null lists are skipped, which leaves the refresh spinner running until a non-null list
        // arrives.
        viewModel.elements.observe(viewLifecycleOwner) { list ->
            if (list != null) {
                submitList(Resource.Success(list))
            }
        }
        messagePipeObserver.observe(this, viewModel)
        return view
    }

    override fun reloadContent() {
        when (argType) {
            MemberType.GROUP -> viewModel.loadMoreGroupMembers(argId)
            // GROUP and GROUP_NEW load the same way; only ADMINS uses loadGroupMembers.
            MemberType.GROUP_NEW -> viewModel.loadMoreGroupMembers(argId)
            MemberType.ADMINS -> viewModel.loadGroupMembers(argId)
            MemberType.EVENT -> viewModel.loadEventAttendees(argId)
            MemberType.LIKES -> viewModel.loadPostMembers(argId)
            MemberType.APP_NEW -> viewModel.loadFriends()
            MemberType.REQUESTS -> viewModel.loadGroupRequests(argId)
        }
    }

    /**
     * REQUESTS pages through group requests; every other type, group and event lists included,
     * asks for the next friends page.
     */
    override fun onLoadMore() {
        when (argType) {
            MemberType.REQUESTS -> viewModel.loadNextGroupRequestsPage(argId)
            else -> viewModel.loadNextFriendsPage()
        }
    }

    private fun handleItemAction(data: GroupMemberItem, action: Int) {
        // Codes come from the adapter's onClick: 0 opens the tapped person's profile, 1 and 2
        // accept or decline a join request, and 4 refreshes the relationship. Any other code does
        // nothing.
        when (action) {
            0 ->
                onMemberAction(data)
            1 ->
                viewModel.acceptGroupRequest(argId, data)
            2 ->
                viewModel.declineGroupRequest(argId, data)
            4 ->
                viewModel.refreshRelationship(data)
        }
    }

    private fun onMemberAction(data: GroupMemberItem) {
        // A UserAction opens its friend directly. A FriendAction opens the user who sent the
        // request.
        when (data) {
            is GroupMemberItem.UserAction -> {
                openProfile(data.friend)
            }
            is GroupMemberItem.FriendAction -> {
                openProfile(data.request.user)
            }
        }

    }

    /**
     * Each list is wrapped as a success, and the pull-to-refresh indicator is cleared after the
     * adapter update.
     */
    private fun submitList(result: Resource<GroupMemberItem>) {
        adapter.submitList(result)
        refreshLayout?.isRefreshing = false
    }

    private fun openProfile(user: Friend) {
        // The friend's id is converted to Long before the call. The viewer id falls back to 0 to
        // satisfy the non-null parameter.
        NavigationHandler.from(requireActivity())
                .showUserProfile(user.id.toLong(), argUserId ?: 0)

    }

    override fun createScreenConfig() = ActionBarConfig.ProfileConfigEntry(requireContext(), sectionTitle)

    /**
     * Concrete Hilt entry point. MembersFragment is abstract, so this nested subclass is the one
     * that can be created and injected.
     */
    @AndroidEntryPoint(MembersFragment::class)
    class EntryPoint : Hilt_MembersFragment_EntryPoint()

    enum class MemberType {
        GROUP,
        REQUESTS,
        EVENT,
        LIKES,
        APP_NEW,
        GROUP_NEW,
        ADMINS
    }

}
