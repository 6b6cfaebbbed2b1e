/*
 * Binds one ConversationMessage into a chat row: avatar, optional sender name, linkified content,
 * timestamp and divider. The visibility of each piece comes from predicates the caller supplies,
 * asked again on every bind. bindCustomView stores the message in currentMessage, and the click
 * handlers set up in init read it, so a click before the first bind reports nothing. A row click
 * always reports VIEW_CLICK. An avatar click reports AVATAR_CLICK only when shouldShowSender holds
 * at the moment of the click.
 */
package app.chat.view

import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dates.format
import images.ImageLoader
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.value.Relationship
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationMessage
import uk.co.valroro.lippert.R
import app.widget.bind

class ConversationMessageViewHolder(
    val rootView: View,
    val viewClick: (element: ConversationMessage, type:Int) -> Unit,
    private val shouldDisplayTimestamp: (element: ConversationMessage) -> Boolean,
    private val shouldDisplayPadding: (element: ConversationMessage) -> Boolean,
    private val shouldDisplayAvatar: (element: ConversationMessage) -> Boolean
) : BaseEndlessListViewHolder2<ConversationMessage, Void>(rootView) {

    /**
     * Avatar and sender are nullable because the layout may lack them, so every use goes through a
     * safe call.
     */
    private val avatarView: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.avatar) }
    private val senderView: TextView? by lazy { itemView.findViewById<TextView>(R.id.sender) }
    /**
     * These three views are non-null, so the layout must contain their ids or the first access in
     * bindCustomView throws.
     */
    private val contentView: TextView by lazy { itemView.findViewById<TextView>(R.id.content) }
    private val timestampView: TextView by lazy { itemView.findViewById<TextView>(R.id.timestamp) }
    private val dividerView: View by lazy { itemView.findViewById<View>(R.id.divider) }

    private var currentMessage: ConversationMessage? = null
    /**
     * Read both at bind time (sender visibility) and at click time, so changing it only affects
     * sender visibility after the next bind.
     */
    var showSender: Boolean = false

    init {
        bind(rootView) { viewClick(message ?: return@bind, VIEW_CLICK) }
        avatarView?.let { bind(it) {
            // For a message whose author relationship is SELF, shouldShowSender is false, so the
            // click is swallowed.
            if (shouldShowSender) { viewClick(message ?: return@bind, AVATAR_CLICK) }
        } }
    }

    // Every part is evaluated, so shouldDisplayAvatar is always asked once a message is bound.
    private val shouldShowSender: Boolean get() {
        if (currentMessage == null) return false
        val notSelf = currentMessage?.author?.relationship != Relationship.SELF
        return notSelf and shouldDisplayAvatar(currentMessage!!) and showSender
    }

    val message: ConversationMessage? get() = currentMessage

    override fun bindCustomView(element: ConversationMessage, metaData: Void?) {
        currentMessage = element

        avatarView?.let { ImageLoader.load(element.author.avatar, it, element.author.id.toLong(), 300f) }
        // INVISIBLE rather than GONE keeps the avatar's space in the layout even when it is
        // hidden.
        avatarView?.visibility = if (shouldDisplayAvatar(element)) View.VISIBLE else View.INVISIBLE
        senderView?.visibility = if (shouldDisplayAvatar(element) && showSender) View.VISIBLE else View.GONE
        senderView?.text = element.author.displayName
        contentView.text = element.content
        // Links take the plain text colour, so they are not tinted differently from the rest of
        // the content.
        contentView.setLinkTextColor(contentView.currentTextColor)
        // Linkify works on the text already set, so this must follow the assignment of content.
        Linkify.addLinks(contentView, Linkify.ALL)
        timestampView.visibility = if (shouldDisplayTimestamp(element)) View.VISIBLE else View.GONE
        // Text is filled even when the timestamp is GONE.
        timestampView.text = element.sentAt.format(timestampView.context)
        dividerView.visibility = if (shouldDisplayPadding(element)) View.VISIBLE else View.GONE
    }

    companion object {
        const val VIEW_CLICK = 1
        const val AVATAR_CLICK = 4
    }
}
