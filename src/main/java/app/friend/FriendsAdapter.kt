/*
 * Renders a Resource of friends. submitResource replaces the whole list and redraws it. Each row
 * shows a name and avatar, and for friends only, a remove button (code 2) and, when
 * messagingEnabled, a message button (code 3), both sent to onAction. An empty list that is not
 * loading shows one emptyLayoutRes row; an empty list while loading shows no rows. View types are
 * layout ids, which onCreateViewHolder inflates directly.
 */
package app.friend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import images.ImageLoader
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.Relationship
import uk.co.valroro.lippert.R

/**
 * A member's friends or followings, a row each with the actions on them ([onAction]'s codes: 2 ends
 * the friendship, 3 opens a conversation, when [messagingEnabled]); [emptyLayoutRes] when there are none.
 */
class FriendsAdapter(
    private val onAction: (Friend, Int) -> Unit,
    private val emptyLayoutRes: Int,
    private val messagingEnabled: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts as loading with no data, so the empty row stays hidden until the first result
     * arrives.
     */
    private var resource: Resource<Friend> = Resource.Loading(emptyList())
    private val friends: List<Friend> get() = resource.data

    fun submitResource(resource: Resource<Friend>) {
        this.resource = resource
        notifyDataSetChanged()
    }

    fun isLoading() = resource is Resource.Loading

    fun findById(id: String): Friend? = friends.firstOrNull { it.id == id }

    fun updateFriend(friend: Friend) = notifyItemChanged(friends.indexOf(friend))

    override fun getItemCount() = if (friends.isEmpty() && !isLoading()) 1 else friends.size

    override fun getItemViewType(position: Int) = if (friends.isEmpty()) emptyLayoutRes else R.layout.item_friend

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The empty row has no friend at its position, so binding stops here and that row shows as
        // inflated.
        val friend = friends.getOrNull(position) ?: return
        val row = holder.itemView
        row.findViewById<TextView>(R.id.friend_name).text = friend.displayName
        ImageLoader.load(friend.avatar, row.findViewById<ImageView>(R.id.friend_avatar), friend.id)
        val isFriend = friend.relationship == Relationship.FRIEND
        row.findViewById<View>(R.id.friend_message).apply {
            visibility = if (isFriend && messagingEnabled) View.VISIBLE else View.GONE
            setOnClickListener { onAction(friend, 3) }
        }
        row.findViewById<View>(R.id.friend_remove).apply {
            visibility = if (isFriend) View.VISIBLE else View.GONE
            setOnClickListener { onAction(friend, 2) }
        }
    }
}
