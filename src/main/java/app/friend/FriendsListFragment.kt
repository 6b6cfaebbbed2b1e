/*
 * Shows one friends list, either followings or followers, chosen by an enum ordinal passed in the
 * arguments and read in onCreate before the view is built. All data comes from a
 * FriendProfileViewModel scoped to the parent fragment. onCreateView builds the adapter, binds the
 * views and registers observers for the chosen list type. List resources flow through
 * applyListState into the adapter, and relationship changes flow through updateRequestState into
 * either the header buttons or a single adapter row.
 */
package app.friend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import action.FriendActionResult
import di.InstanceProvider
import app.ext.ViewModelFactory
import app.fragment.RecyclerFragment
import app.platform.NavigationHandler
import resource.Resource
import actionbar.ActionBarConfig
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ui.bindClickToAction
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.Relationship
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.domain.friendsandfollowers.FriendsListType
import uk.co.valroro.lippert.R

abstract class FriendsListFragment : RecyclerFragment() {

    /**
     * Assigned only in onCreateView, so onLoadMore, applyListState and updateRequestState must not
     * run before the view exists.
     */
    lateinit var adapter: FriendsAdapter
    @Inject lateinit var viewModelProvider: InstanceProvider<FriendProfileViewModel>
    lateinit var addFriendButton: View
    lateinit var cancelRequestButton: View
    lateinit var emptyMessage: TextView
    lateinit var progressBar: ProgressBar
    lateinit var noFriendLayout: LinearLayout

    @Inject lateinit var appRepository: AppRepository

    /**
     * Stays null when no arguments are set; then the empty layout is generic and every
     * list-specific branch does nothing.
     */
    var listType: FriendsListType? = null

    /**
     * The ViewModel is owned by the parent fragment, so pages under the same parent share one
     * instance; requireParentFragment throws if this fragment is not nested, and the factory needs
     * injection to have finished.
     */
    private val parentViewModel by lazy {
        val parentFragment = requireParentFragment()
        val trxVmProvider = ViewModelFactory(viewModelProvider::get)
        ViewModelProvider(parentFragment, trxVmProvider).get(FriendProfileViewModel::class.java)
    }

    private fun getEmptyLayoutRes() = when (listType) {
        FriendsListType.FOLLOWING -> R.layout.empty_following_list
        FriendsListType.FOLLOWERS -> R.layout.empty_followers_list
        else -> R.layout.empty_list_generic
    }

    /**
     * Refreshing is stopped on every emission; an Error is marked for refresh and replaced by a
     * Success carrying its data, so the adapter never receives Error.
     */
    private fun applyListState(state: Resource<Friend>) {
        setRefreshing(false)
        var response = state
        // On error, keep showing the data that is already loaded
        if (response is Resource.Error) {
            parentViewModel.markRefresh()
            response = Resource.Success(response.data)
        }
        adapter.submitResource(response)
    }

    /**
     * Compares as strings because the cached id is a number turned into text. Example: cached 42
     * with friendId "42" and NO_RELATION shows the add button; "42" with any other relationship
     * shows cancel; "7" updates that adapter row, or returns if the adapter has no such row.
     */
    private fun updateRequestState(friendId: String, friendRelationship: Relationship) {
        val cachedFriendId = parentViewModel.requireFriendId().toString()
        when {
            cachedFriendId == friendId && friendRelationship == Relationship.NO_RELATION -> {
                progressBar.visibility = View.GONE
                addFriendButton.visibility = View.VISIBLE
                cancelRequestButton.visibility = View.GONE
            }

            cachedFriendId == friendId -> {
                progressBar.visibility = View.GONE
                addFriendButton.visibility = View.GONE
                cancelRequestButton.visibility = View.VISIBLE
            }

            else -> {
                val friend = adapter.findById(friendId) ?: return
                friend.relationship = friendRelationship
                adapter.updateFriend(friend)
            }
        }
    }

    override fun getSpanCount() = 8

    override fun createScreenConfig(): ActionBarConfig =
        ActionBarConfig.withTitle(parentViewModel.requireFriendName())

    override fun getLayoutResId() = R.layout.fragment_friends_and_followings_list

    /**
     * The loading guard stops duplicate page requests while one is in flight.
     */
    override fun onLoadMore() {
        if (adapter.isLoading()) return
        when (listType) {
            FriendsListType.FOLLOWING -> parentViewModel.subscribeFollowings()
            FriendsListType.FOLLOWERS -> parentViewModel.subscribeFriends()
            else -> {}
        }
    }

    /**
     * The base reload runs first, then only the current list type is fetched again.
     */
    override fun reloadContent() {
        super.reloadContent()
        when (listType) {
            FriendsListType.FOLLOWING -> parentViewModel.loadFollowings()
            FriendsListType.FOLLOWERS -> parentViewModel.loadFollowers()
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Indexes by ordinal, matching newInstance; a missing key reads as 0, the first enum
            // value, and an out-of-range value throws.
            listType = FriendsListType.values()[it.getInt("LIST_TYPE")]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Assumes the base class always returns a view.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        // Must run after onCreate, because getEmptyLayoutRes reads listType.
        adapter = FriendsAdapter(
            ::onFriendAction,
            getEmptyLayoutRes(),
            appRepository.appFeatures().friendsAndMessagingEnabled()
        )
        recyclerView?.adapter = adapter
        noFriendLayout = view.findViewById(R.id.layout_no_friend)
        progressBar = view.findViewById(R.id.progress_bar)
        addFriendButton = view.findViewById(R.id.add_as_friend)
        cancelRequestButton = view.findViewById(R.id.button_cancel_request)
        emptyMessage = view.findViewById(R.id.tv_emtpy_message)
        emptyMessage.text = resources.getString(
            R.string.friends_and_followings_empty_message,
            parentViewModel.requireFriendName()
        )
        // Both buttons hide and the progress bar shows until an observer calls updateRequestState
        // and restores one of them.
        addFriendButton.bindClickToAction {
            addFriendButton.visibility = View.GONE
            cancelRequestButton.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            parentViewModel.loadFriendStatus(parentViewModel.requireFriendId())
        }

        cancelRequestButton.bindClickToAction {
            addFriendButton.visibility = View.GONE
            cancelRequestButton.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            parentViewModel.toggleBlock(parentViewModel.requireFriendId())
        }

        // Null values are ignored; a null relationship counts as NO_RELATION.
        val friendObserver = Observer<Friend?> { friend ->
            if (friend != null) {
                updateRequestState(friend.id, friend.relationship ?: Relationship.NO_RELATION)
            }
        }
        val friendIdObserver = Observer<Long?> { friendId ->
            if (friendId != null) {
                updateRequestState(friendId.toString(), Relationship.NO_RELATION)
            }
        }
        // A null result or userId becomes the text "null", which takes the adapter-lookup branch
        // of updateRequestState.
        val actionResultObserver = Observer<FriendActionResult?> { result ->
            updateRequestState(result?.userId.toString(), Relationship.NO_RELATION)
        }

        // Any loading emission stops the refresh indicator, whatever its value.
        parentViewModel.getLoading().observe(viewLifecycleOwner) { setRefreshing(false) }

        // Each list type observes its own list, friend, count and action streams; the two
        // action-result streams share one observer.
        when (listType) {
            FriendsListType.FOLLOWING -> {
                parentViewModel.followings.observe(viewLifecycleOwner) { if (it != null) applyListState(it) }
                parentViewModel.getFollowingFriend().observe(viewLifecycleOwner, friendObserver)
                parentViewModel.getFriendsCount().observe(viewLifecycleOwner, friendIdObserver)
                parentViewModel.getUnfollowRequestStatus().observe(viewLifecycleOwner, actionResultObserver)
                parentViewModel.getFollowRequestStatus().observe(viewLifecycleOwner, actionResultObserver)
            }

            FriendsListType.FOLLOWERS -> {
                parentViewModel.friends.observe(viewLifecycleOwner) { if (it != null) applyListState(it) }
                parentViewModel.getFollowerFriend().observe(viewLifecycleOwner, friendObserver)
                parentViewModel.getFollowersCount().observe(viewLifecycleOwner, friendIdObserver)
                parentViewModel.getRemoveFriendStatus().observe(viewLifecycleOwner, actionResultObserver)
                parentViewModel.getFollowerStatus().observe(viewLifecycleOwner, actionResultObserver)
            }

            else -> {}
        }

        return view
    }

    /**
     * Only codes 2 and 3 act; other codes are ignored. toLong throws if friend.id is not numeric.
     */
    private fun onFriendAction(friend: Friend, state: Int) {
        when (state) {
            2 -> parentViewModel.toggleBlock(friend.id.toLong())
            // 3 opens a conversation with the friend
            3 -> parentViewModel.getAccountId()?.toLong()?.let { clientId ->
                NavigationHandler.of(requireActivity()).openConversation(friend.id.toLong(), clientId)
            }
        }
    }

    companion object {

        /**
         * Returns the concrete FriendsListPage and stores the list type's ordinal under the key
         * onCreate reads.
         */
        fun newInstance(listType: FriendsListType): FriendsListFragment = FriendsListPage().apply {
            arguments = Bundle().apply {
                putInt("LIST_TYPE", listType.ordinal)
            }
        }
    }

    /**
     * The base class is abstract, so this subclass is the Hilt-injected type that is actually
     * created.
     */
    @AndroidEntryPoint(FriendsListFragment::class)
    class FriendsListPage : Hilt_FriendsListFragment_FriendsListPage()
}
