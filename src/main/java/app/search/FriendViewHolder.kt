/*
 * Binds one friend element of a search list: the name goes into the label, and the avatar is
 * loaded using the friend's id and a size of 100f. A click passes the Friend from the last bound
 * FriendElement to viewClick. Other element kinds leave the holder unchanged, and a click before
 * any bind does nothing.
 */
package app.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import views.bindClick
import images.ImageLoader
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.lippert.R

class FriendViewHolder(
    private val root: View,
    private val viewClick: (friend: Friend) -> Unit
) : BaseEndlessListViewHolder2<ListElement, Void>(root) {

    private val nameView: TextView by lazy { root.findViewById<TextView>(R.id.label) }
    private val avatarView: ImageView by lazy { root.findViewById<ImageView>(R.id.image) }

    private var boundFriend: ListElement.FriendElement? = null

    init {
        root.bindClick {
            boundFriend?.let { viewClick(it.friend) }
        }
    }

    private fun bindFriend(data: ListElement?, list: Void?) {
        if (data !is ListElement.FriendElement) {
            return
        }

        boundFriend = data
        nameView.text = data.friend.name

        // Clearing first keeps an earlier load on this recycled view from showing a previous
        // friend's avatar.
        ImageLoader.clear(avatarView)
        ImageLoader.loadAvatar(data.friend.avatarUrl, avatarView, data.friend.id.toLong(), 100f)
    }

    override fun bindCustomView(element: ListElement, list: Void?) {
        bindFriend(element, list)
    }
}
