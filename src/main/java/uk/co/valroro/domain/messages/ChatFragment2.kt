/*
 * Shows one conversation as a reversed message list with member avatars, a toolbar title and a
 * message input widget. onCreate copies the conversation id and name from the arguments, then
 * onViewCreated binds views, builds the adapter and starts observing the view model. Each onResume
 * shows progress and asks the view model to load the conversation. Its observer binds the header
 * and requests messages, and the messages observer fills the adapter, hides progress and marks the
 * newest message read. Party conversations also get a popup menu for listing members or leaving.
 */
package uk.co.valroro.domain.messages

import actionbar.ActionBarConfig
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import chat.ChatAdapter
import common.resources.showDialogFragment
import app.ext.ItemCounter
import app.ext.ViewModelFactory
import app.fragment.RecyclerFragment
import app.fragment.createProgressHelper
import images.ImageLoader
import javax.inject.Inject
import javax.inject.Provider
import events.observeEvent
import app.platform.NavigationHandler
import app.popup.ListPopup
import theme.themeColors
import app.ui.ThemeColor
import uk.co.valroro.activity.MainActivity
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationMembership
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationMessage
import uk.co.valroro.domain.input.MessageInputWidget
import uk.co.valroro.lippert.R
import errors.CommentErrorView

abstract class ChatFragment2 : RecyclerFragment(), ItemCounter {

    /**
     * Concrete subclass to instantiate, since ChatFragment2 itself is abstract.
     */
    class EntryPoint : HiltChatFragment2()

    override fun getSpanCount() = 8
    /**
     * Reports zero until both recyclerView and its adapter exist.
     */
    override val itemCount get() = recyclerView?.adapter?.itemCount ?: 0

    override fun createScreenConfig(): ActionBarConfig {
        // Uses name as onCreate read it from the arguments, which is an empty string when no name
        // was passed.
        return ActionBarConfig.titled(name)
    }

    override fun getLayoutResId(): Int = R.layout.fragment_messages_chat

    /**
     * Runs first in onViewCreated, before any observer touches these fields; an id missing from
     * the layout leaves its field null, and every use below is null-safe.
     */
    private fun bindViews(root: View) {
        avatarView = root.findViewById(R.id.avatar)
        avatar2View = root.findViewById(R.id.avatar2)
        avatar3View = root.findViewById(R.id.avatar3)
        avatarMoreView = root.findViewById(R.id.avatar_more)
        emptyLayout = root.findViewById(R.id.empty_layout)
        messageInputWidget =
            root.findViewById(R.id.message_input_widget)
        progressContainer = root.findViewById(R.id.progressContainer)
    }

    //Views
    var avatarView: ImageView? = null
    var avatar2View: ImageView? = null
    var avatar3View: ImageView? = null
    var avatarMoreView: TextView? = null
    var emptyLayout: ViewGroup? = null
    var progressContainer: ViewGroup? = null

    //Properties
    var messageInputWidget: MessageInputWidget? = null
    /**
     * Assigned in onViewCreated; bindConversation and onLoadMore throw if they run before that.
     */
    lateinit var adapter: ChatAdapter
    /**
     * Id of the first item in the latest messages result; stays 0 until a non-empty result
     * arrives.
     */
    var lastMessageId: Long = 0
    /**
     * Last conversation passed to bindConversation; reset returns false while this is null.
     */
    var conversation: Conversation? = null

    var name: String = ""
    @Inject
    lateinit var viewModelProvider: Provider<ViewModelMessages>

    /**
     * Calls requireActivity on first use, so it must first be used while the fragment is attached.
     */
    private val navigator by lazy { NavigationHandler.create(requireActivity()) }

    /**
     * First touched in onCreate, so viewModelProvider must already be injected by then; the
     * factory runs only when this fragment's ViewModelProvider has no stored instance.
     */
    private val viewModel: ViewModelMessages by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory { viewModelProvider.get() }
        ).get(ViewModelMessages::class.java)
    }


    private fun setProgressVisible(visible: Boolean) {
        progressContainer?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Read from the arguments on each access; getLong gives 0 when KEY_ID is absent, and
     * requireArguments throws when there are no arguments.
     */
    protected val conversationId: Long
        get() = requireArguments().getLong(KEY_ID)

    fun observeLoadResult() {
        val warnDialog =
            CommentErrorView(requireActivity())

        // On success, navigating to the messages destination with popUpTo inclusive replaces the
        // existing copy of it and removes this chat from the back stack; on failure, a generic
        // error appears.
        viewModel.exitResultLive.observeEvent(viewLifecycleOwner) { result ->
            if (result.isSuccess) {
                findNavController().navigate(
                    R.id.navigation_messages,
                    null,
                    NavOptions.Builder()
                        .setPopUpTo(R.id.navigation_messages, true)
                        .build()
                )
            } else {
                warnDialog.showError(getString(R.string.error_generic))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the screen always reloads the conversation.
        viewModel.openConversation()
        reloadContent()
    }

    override fun onPause() {
        super.onPause()
        // Inside with, this is the activity; the type check smart-casts it, so onChatPaused runs
        // only under MainActivity and a null activity is skipped.
        with(this.activity) {
            if (this is MainActivity) {
                onChatPaused()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    protected fun bindConversation(conversation: Conversation) {
        // Stored before the rest of the binding so that reset and the popup can use it.
        this.conversation = conversation
        adapter.setParty(conversation.isParty)
        // Loads messages by the view model's id, turned into a string, not by a field of the
        // conversation.
        viewModel.loadMessages(viewModel.conversationId.toString())
        viewModel.markMessageRead(conversation.lastMessage)
        // Both views are hidden first so that a rebind with fewer members leaves no stale third
        // avatar or counter.
        avatarMoreView?.visibility = View.GONE
        avatar3View?.visibility = View.GONE
        conversation.self?.let { self ->
            self.user?.let { user ->
                avatarView?.let {
                    ImageLoader.load(user.avatar, it, user.id.toLong(), 500F)
                }
            }
        }
        val others: List<ConversationMembership> = conversation.others
        if (others.size > 0) {
            val user = others[0].user
            avatar2View?.let {
                ImageLoader.load(user.avatar, it, user.id.toLong(), 500F)
            }
        }
        // Exactly two others show the third avatar; with three or more, the counter replaces it.
        // For example, 5 memberships give "+3".
        if (others.size == 2) {
            val user = others[1].user
            avatar3View?.let {
                ImageLoader.load(user.avatar, it, user.id.toLong(), 500F)
            }
            avatarMoreView?.visibility = View.GONE
            avatar3View?.visibility = View.VISIBLE
        }
        if (others.size > 2) {
            avatarMoreView?.visibility = View.VISIBLE
            avatar3View?.visibility = View.GONE
            avatarMoreView?.text = "+" + (conversation.memberships.size - 2)
        }
        val otherTitleTextView: TextView? =
            requireActivity().findViewById(R.id.toolbar_text)
        otherTitleTextView?.text = conversation.othersText.toString()
    }

    override fun onViewCreated(view: View, savedInstance: Bundle?) {
        super.onViewCreated(view, savedInstance)
        bindViews(view)
        // Built here because both callbacks reach the view model or the navigator; the second
        // forwards a message and a menu position to onMessageMenuAction.
        adapter = ChatAdapter(
            viewModel::markMessageRead,
            { message, position -> onMessageMenuAction(message, position) }
        )
        recyclerView?.adapter = adapter
        // Each emission rebinds the whole header; only party conversations get the popup menu, and
        // all others hide its button.
        viewModel.conversation.observe(viewLifecycleOwner) { conversation ->
            if (conversation.isParty) {
                onPartyConversationLoaded()
            } else {
                hideMenuButton()
            }
            bindConversation(conversation)
        }

        viewModel.sendError.observe(viewLifecycleOwner) {
            showErrorSnackbar(getString(R.string.fm_cant_send_message))
        }
        viewModel.messages.observe(viewLifecycleOwner) { messagesResult ->
            if (messagesResult.data.isNotEmpty()) {
                // Requires the first item to be a ConversationMessage, or the cast throws; index 0
                // is treated as the newest message.
                val message = messagesResult.data[0] as ConversationMessage
                lastMessageId = message.id.toLong()
                emptyLayout?.visibility = View.GONE
            } else {
                emptyLayout?.visibility = View.VISIBLE
            }
            adapter.update(messagesResult)
            setRefreshing(false)
            setProgressVisible(false)
            // Null for an empty result, so then nothing is marked read.
            val lastMessage = messagesResult.data.firstOrNull() as ConversationMessage?
            if (lastMessage != null) {
                viewModel.markMessageRead(lastMessage)
            }
        }
        // Paired with unbind in onDestroyView, which ties the widget to the view lifecycle.
        messageInputWidget?.bind(this, viewModel.messageInputWidget)
    }

    fun onPartyConversationLoaded() {
        observeLoadResult()
        showMemberMenu()
    }

    private fun hideMenuButton() {
        activity?.findViewById<View>(R.id.three_dots_user_profile)?.visibility = View.GONE
    }

    private fun showMemberMenu() {
        // No popup is built when the activity lacks the anchor view.
        val anchorView = activity?.findViewById<View>(R.id.three_dots_user_profile) ?: return
        val showMemberItem =
            ListPopup.PopupItem("show_members", getString(R.string.search_members))
        val exitItem =
            ListPopup.PopupItem("exit_conversation", getString(R.string.exit_conversation))
        val items = listOf(showMemberItem, exitItem)
        val popup = ListPopup(anchorView, items)
        popup.setOnSelectListener { item ->
            if (item == showMemberItem) {
                // The conversation is a party here, so reset opens the member list.
                reset()
            } else if (item == exitItem) {
                showDialogFragment {
                    it.setMessage(getString(R.string.exit_and_delete_conversation))
                    it.title = getString(R.string.exit_conversation_dialog_message)
                    it.setPositiveText(getString(R.string.exit_conversation_dialog_action))
                    it.setNegativeText(getString(R.string.cancel_button))
                    // Only the positive button leaves; its result reaches the exitResultLive
                    // observer registered in observeLoadResult.
                    it.setPositiveClickListener { viewModel.exitConversation2(conversationId) }
                }.show()
            }
        }
        anchorView.visibility = View.VISIBLE
        anchorView.setOnClickListener { popup.show() }
    }

    protected fun showErrorSnackbar(message: String) {
        // Without a recyclerView, no snackbar is shown.
        val recyclerView = recyclerView ?: return
        val bar = createProgressHelper()?.showSnackbar(
            recyclerView,
            message,
            ThemeColor.POST_TINT.colorInt(recyclerView.context),
            ThemeColor.POST_BACKGROUND.colorInt(recyclerView.context)
        )

        if (bar != null) {
            // Show the snackbar at the top instead of the bottom
            val view = bar.view
            // Requires the snackbar's view to sit in a CoordinatorLayout, or the cast throws.
            val p: CoordinatorLayout.LayoutParams =
                view.layoutParams as CoordinatorLayout.LayoutParams
            p.gravity = Gravity.TOP
            view.layoutParams = p
        }
    }

    private fun onMessageMenuAction(
        message: ConversationMessage,
        position: Int
    ) {
        // Only position 4 opens the author's profile; every other position does nothing.
        if (position == 4) {
            navigator.startFriendAccountActivity(message.author.id.toLong(), false, message.author.displayName)
        }
    }

    // Party chats show the member list, one-to-one chats open the other user's profile
    override fun reset(): Boolean {
        // Returns true only after opening the member list; the one-to-one branch opens a profile
        // but still returns false.
        val conversation = conversation ?: return false
        if (conversation.isParty) {
            val others: List<ConversationMembership> = conversation.others
            val friends: MutableList<Friend> = mutableListOf<Friend>()
            for (membership in others) {
                friends.add(membership.user)
            }
            navigator.showMembers(friends)
            return true
        } else {
            val other: ConversationMembership = conversation.other
            val id: String = other.user.id
            val name: String = other.user.displayName
            navigator.startFriendAccountActivity(
                id.toLong(),
                false,
                name
            )
        }
        return false
    }

    override fun createLayoutManager(): LinearLayoutManager {
        val layoutManager = LinearLayoutManager(activity)
        // Puts adapter position 0 at the bottom, next to the input, which matches treating data[0]
        // as the newest message.
        layoutManager.reverseLayout = true
        return layoutManager
    }

    override fun onLoadMore() {
        // Skips the request while the adapter is already loading, which avoids duplicate loads.
        if (adapter.isLoading) return
        viewModel.loadConversationIds()
    }

    override fun reloadContent() {
        setProgressVisible(true)
        viewModel.loadConversation()
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // Set before any load, because onResume and bindConversation rely on the view model
        // already holding this id.
        viewModel.conversationId = conversationId
        name = requireArguments().getString(KEY_NAME, "")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        messageInputWidget?.unbind()
    }

    override fun handleDeepLink(arguments: DeepLinkArguments?): Boolean {
        // False only when the arguments are non-null and their id equals the current conversation
        // id; null arguments give true.
        return !(arguments != null && arguments.params?.id == viewModel.conversationId)
    }

    companion object {
        private const val KEY_ID = "ID"
        private const val KEY_NAME = "NAME"
        /**
         * Returns argument bundle, not a fragment; a null name is left out, so onCreate falls back
         * to an empty string.
         */
        fun newInstance(id: Long, name: String?): Bundle {
            val bundle = bundleOf(KEY_ID to id)
            if (name != null) {
                bundle.putString(KEY_NAME, name)
            }
            return bundle
        }
    }
}
