/*
 * Shows the user's conversations and pending friend requests by feeding LiveData from
 * ViewModelMessages into a ConversationsAdapter. onViewCreated binds views and registers
 * observers, while onResume calls reloadContent to load conversations and friends; the results
 * come back through the observers into the adapter and the empty-state layout. Adapter rows send
 * friend-request actions to the view model. An accept result starts a load of that one
 * conversation, tagged with its id, and the tagged reply removes the request row and opens the
 * conversation. The friends list decides what the add button does.
 */
package uk.co.valroro.domain.messages

import app.account.AccountRepository
import actionbar.ActionBarConfig
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import chat.ConversationsAdapter
import app.chat.view.ConversationsFragmentBase
import events.Event
import app.fragment.getFloatingButton
import javax.inject.Inject
import javax.inject.Provider
import app.platform.NavigationHandler
import resource.Resource
import uk.co.valroro.activity.MainActivity
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationListItem
import uk.co.valroro.lippert.R
import app.ext.ViewModelFactory
import app.ui.setVisible
import app.widget.ImageHelper
import app.widget.click

class ConversationsFragment : ConversationsFragmentBase() {

    @Inject lateinit var viewModelProvider: Provider<ViewModelMessages>
    @Inject lateinit var accountRepository: AccountRepository
    private lateinit var noConversationsLayout: View
    private var addFriendButton: View? = null
    private lateinit var emptyMessagesStartConversation: View

    /**
     * Lazy, so the view model is first built after injection has set viewModelProvider; the
     * factory creates instances through that provider's get.
     */
    private val viewModel: ViewModelMessages by lazy {
        ViewModelProvider(this, ViewModelFactory(viewModelProvider::get)).get(ViewModelMessages::class.java)
    }

    /**
     * Built when the fragment is created, before any view exists. The first lambda handles row
     * taps and the second forwards friend-request action codes.
     */
    private val conversationsAdapter: ConversationsAdapter = ConversationsAdapter({ conversation, position ->
        openConversation(conversation)
    }, { friend: Friend, clickAction ->
        onFriendAction(friend, clickAction)
    })

    /**
     * On success, load-more is enabled only while the view model reports more pages. The
     * data-emptiness check runs last, so it decides the empty-state visibility.
     */
    private fun onConversationsList(resource: Resource<ConversationListItem>) {
        conversationsAdapter.submitResource(resource)
        if (resource is Resource.Success) {
            conversationsAdapter.isLoadMoreEnabled = viewModel.canLoadMoreMessages()
            noConversationsLayout.visibility = if (conversationsAdapter.itemCount == 0) View.VISIBLE else View.GONE
        }
        if (resource is Resource.Success) {
            setRefreshing(false)
            val conversations = resource.data
            noConversationsLayout.setVisible(conversations.isEmpty())
        }
    }

    /**
     * A new listener is built on each emission and captures that resource, so clicks use the
     * latest friends list: with no friends the tutorial dialog opens, otherwise a reveal menu
     * anchored on the tapped view.
     */
    private fun onFriendsList(resource: Resource<Friend>) {
        val clickListener = View.OnClickListener {
            if (resource.data.isEmpty()) {
                showMessagesTutorial()
            } else {
                showRevealMenu(it)
            }
        }
        addFriendButton?.setOnClickListener(clickListener)
        emptyMessagesStartConversation.setOnClickListener(clickListener)
    }

    /**
     * Submitting an empty success clears any loading rows, and the refresh spinner stops.
     */
    private fun onConversationsError(error: BasicError) {
        conversationsAdapter.submitResource(Resource.Success(emptyList()))
        setRefreshing(false)
    }

    private fun onFriendsListError(error: BasicError) {
        conversationsAdapter.notifyDataSetChanged()
    }

    /**
     * Content is consumed once, so a re-delivered event does not load again. The id is passed both
     * in a list and as its string, which becomes the tag matched in onConversationsWithIdEvent.
     */
    private fun onConversationsEvent(event: Event<Long>) {
        event.getContentIfNotHandled()?.let { conversationCount ->
            viewModel.loadConversationsById(listOf(conversationCount), conversationCount.toString())
        }
    }

    private fun onConversationsWithIdEvent(event: Event<Pair<Conversation, String>>?) {
        // Returns early when the event is null or its content was already handled.
        val (conversation, tag: String) = event?.getContentIfNotHandled()
                ?: return
        // The tag finds the adapter item for the accepted request; when found it is deleted
        // through the view model before the conversation opens.
        val requestCardId = conversationsAdapter.findConversationItem(tag) as ConversationListItem?
        requestCardId?.run {
            viewModel.deleteConversation(this)
        }
        NavigationHandler.get(requireActivity()).startConversation(conversation.id.toLong(), conversation.othersText.toString())
    }

    private fun onIgnoreRequestEvent(event: Event<Long>) {
        event.getContentIfNotHandled()?.let { friendId ->
            reloadContent()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun openConversation(conversation: Conversation) {
        // Marks the conversation read locally and redraws every row before navigating.
        conversation.markAsRead()
        conversationsAdapter.notifyDataSetChanged()
        NavigationHandler.get(requireActivity()).startConversation(conversation.id.toLong(), conversation.othersText.toString())
    }

    // 2 accepts the request, 3 ignores it, 4 opens the friend's account
    private fun onFriendAction(friend: Friend, clickAction: Int) {
        // Any other action code is ignored.
        when (clickAction) {
            2 -> {
                viewModel.acceptFriendRequest(friend.id)
            }
            3 -> {
                viewModel.ignoreFriendRequest(friend.id)
            }
            4 -> {
                NavigationHandler.get(requireActivity()).startFriendAccountActivity(friend.id.toLong())
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        noConversationsLayout = view.findViewById(R.id.no_conversations_layout)
        emptyMessagesStartConversation = view.findViewById(R.id.label_send_message)
        // The account id is set only when a current account with an id exists.
        accountRepository.getCurrentAccount()?.id?.let { conversationsAdapter.setAccountId(it) }
        recyclerView?.adapter = conversationsAdapter
        // Observers are bound to viewLifecycleOwner, so they detach when the view is destroyed.
        viewModel.conversationListItems.observe(viewLifecycleOwner, ::onConversationsList)
        viewModel.conversationsError.observe(viewLifecycleOwner, ::onConversationsError)
        viewModel.acceptResult.observe(viewLifecycleOwner, ::onConversationsEvent)
        viewModel.conversationWithRequestId.observe(viewLifecycleOwner, ::onConversationsWithIdEvent)
        viewModel.ignoreResult.observe(viewLifecycleOwner, ::onIgnoreRequestEvent)
        viewModel.friends.observe(viewLifecycleOwner, ::onFriendsList)
        viewModel.acceptError.observe(viewLifecycleOwner, ::onFriendsListError)
        // Ignore errors, like accept errors, only redraw the adapter.
        viewModel.ignoreError.observe(viewLifecycleOwner, ::onMessagesError)
        // Stays null when there is no floating button, and the friends-list listener is then
        // skipped for it.
        addFriendButton = getFloatingButton()?.apply {
            visibility = View.VISIBLE
            ImageHelper.setImage(this, ResourcesCompat.getDrawable(resources, R.drawable.add_friend_bubble, null))
        }
    }

    override fun createScreenConfig(): ActionBarConfig {
        // Back navigation is shown when the host is not MainActivity or when its back stack has
        // entries.
        return ActionBarConfig.create(requireContext(),
                activity !is MainActivity || (activity as MainActivity).getBackStackCount() > 0)
    }

    fun usesScreenConfig(): Boolean = true

    private fun onMessagesError(error: BasicError) {
        conversationsAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the button is shown again and both lists reload each time the
        // fragment returns.
        addFriendButton?.visibility = View.VISIBLE
        applyScreenConfig()
        reloadContent()
    }

    private fun showRevealMenu(view: View) {
        // The centre is the view's position plus half its size; for example, x = 100 and width =
        // 40 give centerX = 120.
        val (centerX, centerY) = Pair(view.x + view.width / 2, view.y + view.height / 2)
        NavigationHandler.get(requireActivity()).showRevealMenu(centerX.toInt(), centerY.toInt())
    }

    private fun showMessagesTutorial() {
        val context = requireView().context
        val messagesTutorialDialog = View.inflate(context, R.layout.dialog_messages_tutorial, null)
        val dialog = AlertDialog.Builder(context).setView(messagesTutorialDialog).create()
        messagesTutorialDialog.findViewById<View>(R.id.close_btn).click {
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun onLoadMore() {
        // Skips a request while a page is already loading, so pages are not requested twice.
        if (conversationsAdapter.isLoadingMore) {
            return
        }
        viewModel.loadConversationJny()
    }

    /**
     * The base reload runs first, then conversations and friends load.
     */
    override fun reloadContent() {
        super.reloadContent()
        viewModel.loadConversations()
        viewModel.loadFriends()
    }

    override fun getLayoutResId(): Int = R.layout.fragment_fm_conversations
}
