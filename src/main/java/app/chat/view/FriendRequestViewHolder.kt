/*
 * Shows one pending friend request taken from a ConversationListItem.RequestItem, with avatar,
 * name and accept/ignore buttons. Pressing accept or ignore hides the buttons, shows a progress
 * view and then reports the request with BUTTON_ACCEPT or BUTTON_IGNORE. That progress state lasts
 * until the holder is bound again, since bindCustomView restores the buttons. Clicks before any
 * bind do nothing because friendRequest is still null.
 */
package app.chat.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import images.ImageLoader
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationListItem
import uk.co.valroro.lippert.R
import app.widget.bind

class FriendRequestViewHolder(
    val rootView:View,
    val viewClick : (element: Friend, type:Int) -> Unit
) : BaseEndlessListViewHolder2<ConversationListItem, Void>(rootView) {

    private var friendRequest: Friend? = null

    private val avatarView: ImageView by lazy { itemView.findViewById<ImageView>(R.id.avatar_single) }
    private val participantsView: TextView by lazy { itemView.findViewById<TextView>(R.id.participants) }
    private val acceptButton: View by lazy { itemView.findViewById<View>(R.id.btn_accept) }
    private val ignoreButton: View by lazy { itemView.findViewById<View>(R.id.btn_ignore) }
    private val buttonsLayout: View by lazy { itemView.findViewById<View>(R.id.buttons_layout) }
    private val buttonsProgress: View by lazy { itemView.findViewById<View>(R.id.buttons_progress) }

    init {
        bind(rootView) { viewClick(friendRequest ?: return@bind, VIEW_CLICK) }
        bind(acceptButton) {
            friendRequest?.let {
                // Visibility flips before the callback, so the progress view is already showing
                // while viewClick runs.
                buttonsLayout.visibility = View.INVISIBLE
                buttonsProgress.visibility = View.VISIBLE
                viewClick(it, BUTTON_ACCEPT)
            }
        }
        bind(ignoreButton) {
            friendRequest?.let {
                buttonsLayout.visibility = View.INVISIBLE
                buttonsProgress.visibility = View.VISIBLE
                viewClick(it, BUTTON_IGNORE)
            }
        }
    }

    /**
     * Binds the single friend request to the relevant view elements in the
     * view holder.
     */
    override fun bindCustomView(element: ConversationListItem, metaData: Void?) {

        // Any other ConversationListItem subtype fails this cast, so only RequestItem rows may
        // reach this holder.
        friendRequest = (element as ConversationListItem.RequestItem).friendRequest
        // Recycled holders may still show progress from an earlier press, so the buttons are
        // restored on every bind.
        buttonsLayout.visibility = View.VISIBLE
        buttonsProgress.visibility = View.GONE

        // With a null request, the avatar and name are not touched and keep whatever they last
        // showed.
        if (friendRequest != null) {
            val chat = friendRequest
            val imageUrl = chat?.avatar
            ImageLoader.load(imageUrl, avatarView, chat!!.id.toLong(), 200f)

            participantsView.text = chat.displayName
        }
    }

    companion object {
        const val VIEW_CLICK = 4
        const val BUTTON_ACCEPT = 2
        const val BUTTON_IGNORE = 3
    }
}
