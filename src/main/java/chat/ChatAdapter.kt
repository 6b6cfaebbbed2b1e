package chat

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.view.ConversationMessageViewHolder
import org.joda.time.Minutes
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.value.Relationship
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationMessage
import uk.co.valroro.lippert.R

/**
 * A conversation's messages, newest first (the list is laid out from the bottom). Others' messages
 * show their author's picture at the end of each run of theirs, and the author's name in a group
 * conversation; the time shows where a run starts or a pause of [PAUSE_MINUTES] minutes ends. The
 * newest message, once shown, goes to [onMessageSeen]; taps go to [onMessageAction] with the
 * holder's code.
 */
class ChatAdapter(
    private val onMessageSeen: (ConversationMessage?) -> Unit,
    private val onMessageAction: (ConversationMessage, Int) -> Unit
) : RecyclerView.Adapter<ConversationMessageViewHolder>() {

    private var resource: Resource<ConversationMessage> = Resource.Loading(emptyList())
    private var party = false

    val isLoading: Boolean get() = resource is Resource.Loading

    fun update(resource: Resource<ConversationMessage>) {
        this.resource = resource
        notifyDataSetChanged()
    }

    /** A group conversation names the author of each run of messages. */
    fun setParty(party: Boolean) {
        this.party = party
        notifyDataSetChanged()
    }

    private val messages get() = resource.data

    private fun isOwn(message: ConversationMessage) = message.author.relationship == Relationship.SELF

    override fun getItemCount() = messages.size

    override fun getItemViewType(position: Int) =
        if (isOwn(messages[position])) R.layout.item_message_own else R.layout.item_message_other

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationMessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return ConversationMessageViewHolder(view, onMessageAction, ::startsRun, ::startsRun, ::endsRun)
    }

    override fun onBindViewHolder(holder: ConversationMessageViewHolder, position: Int) {
        holder.showSender = party
        holder.bindCustomView(messages[position], null)
        if (position == 0) onMessageSeen(messages[0])
    }

    /** The message before it came from another member, or long before. */
    private fun startsRun(message: ConversationMessage): Boolean {
        val earlier = messages.getOrNull(messages.indexOf(message) + 1) ?: return true
        return earlier.author.id != message.author.id ||
            Minutes.minutesBetween(earlier.sentAt, message.sentAt).minutes >= PAUSE_MINUTES
    }

    /** The message after it came from another member. */
    private fun endsRun(message: ConversationMessage): Boolean {
        val later = messages.getOrNull(messages.indexOf(message) - 1) ?: return true
        return later.author.id != message.author.id
    }

    private companion object {
        const val PAUSE_MINUTES = 10
    }
}
