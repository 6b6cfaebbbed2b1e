/*
 * FriendSelectionAdapter keeps two things apart. friends is the list shown now and is replaced by
 * each update. selected holds the picks keyed by friend id, in the order they were made. A row
 * shows the tick when its id is in selected, so a friend picked in one list shows as ticked in any
 * later list that holds them. A click toggles the pick, redraws that row and then reports the
 * change to onChanged. deselect drops a pick from outside and redraws every row.
 */
package messaging

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import images.ImageLoader
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.lippert.R

/**
 * The friends to start a conversation with: a tap picks one or puts them back, and [onChanged]
 * hears of it (SELECTED, DESELECTED). The picks outlast the lists that the adapter shows.
 */
class FriendSelectionAdapter(private val onChanged: (Friend, Int) -> Unit) : RecyclerView.Adapter<FriendSelectionAdapter.Holder>() {
    private var friends: List<Friend> = emptyList()
    private val selected = linkedMapOf<String, Friend>()
    /**
     * True only while the shown data is a Resource.Refreshed; any other kind of Resource turns it
     * off.
     */
    private var searchActive = false

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /** Shows a page of friends, or a search's results (Refreshed). */
    fun update(resource: Resource<Friend>) {
        searchActive = resource is Resource.Refreshed
        friends = resource.data
        notifyDataSetChanged()
    }

    fun isSearchActive() = searchActive

    fun selectedFriends(): List<Friend> = selected.values.toList()

    /**
     * Ids are stored as strings and parsed here, so an id that is not a number throws
     * NumberFormatException.
     */
    fun selectedIds(): List<Long> = selected.keys.map { it.toLong() }

    fun deselect(friend: Friend) {
        selected.remove(friend.id)
        notifyDataSetChanged()
    }

    override fun getItemCount() = friends.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_friend_select, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val friend = friends[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.userName).text = friend.displayName
        ImageLoader.load(friend.avatar, view.findViewById<ImageView>(R.id.avatar), friend.id.toLong(), 100f)
        view.findViewById<View>(R.id.selected_tick).visibility = if (selected.containsKey(friend.id)) View.VISIBLE else View.GONE
        view.setOnClickListener {
            // remove returns the previous value, so null means the friend was not picked. This one
            // call both unpicks a picked friend and tells which case applies.
            val picked = selected.remove(friend.id) == null
            if (picked) selected[friend.id] = friend
            // The position is read when the tap happens, not at bind time, so the row redrawn is
            // the one showing this friend now.
            notifyItemChanged(holder.bindingAdapterPosition)
            onChanged(friend, if (picked) SELECTED else DESELECTED)
        }
    }

    companion object {
        const val SELECTED = 2
        const val DESELECTED = 3
    }
}
