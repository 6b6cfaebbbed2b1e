/*
 * Binds one chat message into a single text view as the username in bold, then a space, then the
 * message text.
 */
package app.livestream

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import app.livechat.LiveChatMessage
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import uk.co.valroro.lippert.R

class LiveChatMessageViewHolder(root: View, onClick: (LiveChatMessage, Int) -> Unit) :
    BaseEndlessListViewHolder<LiveChatMessage>(root, onClick) {
    val usernameAndMessage: TextView = root.findViewById(R.id.username_and_message)

    override fun bind(element: LiveChatMessage) {
        // An empty username gives no prefix and no leading space, so the text starts with the
        // message.
        val displayedUserName = if (element.username.isNotEmpty()) "${element.username} " else ""
        // Username in bold, followed by the message
        val sb = SpannableStringBuilder()
        val boldSpan = StyleSpan(Typeface.BOLD)
        // sb.length is read before the append, so the span runs from 0 to the end of the name and
        // its space, e.g. "ann " covers 0 to 4; because the end is exclusive, the message appended
        // next is not bold.
        sb.setSpan(boldSpan, sb.length, sb.append(displayedUserName).length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        usernameAndMessage.text = sb.append(element.message)
    }
}
