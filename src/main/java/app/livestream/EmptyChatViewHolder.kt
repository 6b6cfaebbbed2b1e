/*
 * Shows the empty-chat placeholder, an image and a message that are hidden or shown together, with
 * the message text chosen by whether the chat room is available soon.
 */
package app.livestream

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.viewmodel.Identifiable
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import uk.co.valroro.lippert.R

class EmptyChatViewHolder<T : Identifiable>(root: View, listener: (T, Int) -> Unit) : BaseEndlessListViewHolder<T>(root, listener) {
    val image: ImageView = root.findViewById(R.id.list_empty_image)
    val message: TextView = root.findViewById(R.id.list_empty_message)

    /**
     * The text is set even when hidden is true, so it is already correct if a later bind shows the
     * views again.
     */
    fun updateEmptyState(availableSoon: Boolean, hidden: Boolean) {
        image.visibility = if (hidden) View.GONE else View.VISIBLE
        message.visibility = if (hidden) View.GONE else View.VISIBLE
        message.text = if (availableSoon) {
            itemView.context.getString(R.string.chat_room_available_soon)
        } else {
            itemView.context.getString(R.string.be_the_first_to_add_a_comment)
        }
    }
}
