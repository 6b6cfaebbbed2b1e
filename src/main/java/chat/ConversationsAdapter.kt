/*
 * Shows the conversations screen's rows from the last Resource that was handed in: friend-request
 * rows and conversation rows, in the order the list holds them. Each item's kind picks a layout,
 * and that layout id is also the view type, so onCreateViewHolder picks the holder from it alone.
 * Request rows are handled by FriendRequestViewHolder with onFriendClick. Conversation rows are
 * handled by an inner holder that remembers the conversation it last bound, so a tap reports that
 * conversation. The signed-in member's id is read at bind time to mark their own last message.
 */
package chat

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.view.FriendRequestViewHolder
import images.ImageLoader
import resource.Resource
import app.widget.bind
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationListItem
import uk.co.valroro.lippert.R

/**
 * The conversations list: the friend requests that wait for an answer, then the conversations.
 * A tap on a conversation gives it with its position; a request's taps give the member with the
 * tapped part (FriendRequestViewHolder's codes).
 */
class ConversationsAdapter(
    private val onConversationClick: (Conversation, Int) -> Unit,
    private val onFriendClick: (Friend, Int) -> Unit
) : RecyclerView.Adapter<BaseEndlessListViewHolder2<ConversationListItem, Void>>() {

    /**
     * Starts as Loading with an empty list, so the list has no rows and isLoadingMore is true
     * until the first resource arrives.
     */
    private var resource: Resource<ConversationListItem> = Resource.Loading(emptyList())
    /**
     * Compared with each last message's author id when a conversation row is bound.
     */
    private var accountId: String? = null

    var isLoadMoreEnabled = false

    /**
     * True while the last submitted resource is a Loading one, including the initial state.
     */
    val isLoadingMore: Boolean get() = resource is Resource.Loading

    fun submitResource(resource: Resource<ConversationListItem>) {
        this.resource = resource
        // Every row is redrawn; nothing is diffed, so the new resource's list alone decides what
        // is shown.
        notifyDataSetChanged()
    }

    /** The request card of the member whose id is [tag]. */
    fun findConversationItem(tag: String): ConversationListItem? =
        resource.data.firstOrNull { it is ConversationListItem.RequestItem && it.friendRequest.id == tag }

    /** The signed-in member, whose own last messages are marked as theirs. */
    fun setAccountId(id: String) {
        // Nothing is redrawn here, so rows already bound keep their old text until they are bound
        // again.
        accountId = id
    }

    override fun getItemCount() = resource.data.size

    /**
     * The when covers both kinds of item, and the layout id it returns is reused as the view type.
     */
    override fun getItemViewType(position: Int) = when (resource.data[position]) {
        is ConversationListItem.RequestItem -> R.layout.item_friend_request
        is ConversationListItem.ConversationItem -> R.layout.item_conversation
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseEndlessListViewHolder2<ConversationListItem, Void> {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        // Any view type other than the friend-request layout gets a conversation holder.
        return if (viewType == R.layout.item_friend_request) FriendRequestViewHolder(view, onFriendClick) else ConversationViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseEndlessListViewHolder2<ConversationListItem, Void>, position: Int) =
        holder.bindCustomView(resource.data[position], null)

    private inner class ConversationViewHolder(view: View) : BaseEndlessListViewHolder2<ConversationListItem, Void>(view) {
        private val avatarView: ImageView = view.findViewById(R.id.avatar_single)
        private val participantsView: TextView = view.findViewById(R.id.participants)
        private val lastMessageView: TextView = view.findViewById(R.id.last_message)
        // Holders are recycled, so the click listener set once in init reads this field to report
        // the conversation bound now.
        private var conversation: Conversation? = null

        init {
            // If the holder was never bound, the tap is dropped; the position is read at tap time,
            // not at bind time.
            bind(view) { onConversationClick(conversation ?: return@bind, bindingAdapterPosition) }
        }

        override fun bindCustomView(element: ConversationListItem, extra: Void?) {
            // The cast holds because getItemViewType gives this holder's layout only to
            // ConversationItem rows.
            val conversation = (element as ConversationListItem.ConversationItem).conversation
            this.conversation = conversation
            // Only the first other participant's picture is shown; with no others, null is passed
            // for both the picture and the id.
            val other = conversation.others.firstOrNull()?.user
            ImageLoader.load(other?.avatar, avatarView, other?.id)
            participantsView.text = conversation.othersText
            // Both branches set the typeface, so a recycled row does not keep a previous row's
            // bold.
            participantsView.setTypeface(null, if (conversation.unread) Typeface.BOLD else Typeface.NORMAL)
            val last = conversation.lastMessage
            // Every case sets the text, so a recycled row never keeps an older message; an own
            // last message is wrapped in the self string with its content as the argument.
            lastMessageView.text = when {
                last == null -> ""
                last.author.id == accountId -> itemView.context.getString(R.string.conversation_last_message_self, last.content)
                else -> last.content
            }
        }
    }
}
