/*
 * Shows group tiles, optionally below one blank header row at position 0. Each setter replaces one
 * piece of state and redraws every row, and offset shifts adapter positions past the header while
 * it is shown.
 */
package app.groups.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.startup.StartupDto
import images.ImageLoader
import imageloader.ImageLoadMode
import resource.Resource
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupListEntry
import uk.co.valroro.lippert.R

/**
 * The groups dashboard's tiles: each group with its picture, its name and its unread posts, under
 * an empty header row of the top bar's height while [setHeaderVisible] asks for it. The dashboard
 * is every group, so the footer that leads to all of them is not shown.
 */
class GroupListAdapter(private val onClick: (GroupListEntry, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var entries: List<GroupListEntry.GroupItem> = emptyList()
    private var unreadByGroup: Map<String, Int> = emptyMap()
    private var headerVisible = false

    fun setGroups(resource: Resource<GroupListEntry>) {
        // Only GroupItem entries are kept; any other kind of entry in the resource is dropped.
        entries = resource.data.filterIsInstance<GroupListEntry.GroupItem>()
        notifyDataSetChanged()
    }

    fun setNotificationCounts(counts: StartupDto.NotificationCountDataDto) {
        // Missing group counts give an empty map, so every tile then shows no badge.
        unreadByGroup = counts.groups?.counts.orEmpty()
        notifyDataSetChanged()
    }

    fun setHeaderVisible(visible: Boolean) {
        headerVisible = visible
        notifyDataSetChanged()
    }

    /**
     * With the header shown and three groups, the count is 4 and position 2 binds entries[1].
     */
    private val offset get() = if (headerVisible) 1 else 0

    override fun getItemCount() = entries.size + offset

    override fun getItemViewType(position: Int) = if (position < offset) HEADER else GROUP

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == HEADER) {
            object : RecyclerView.ViewHolder(Space(parent.context).apply {
                /**
                 * The blank row takes the action bar height dimension, so the first tile starts
                 * below the top bar.
                 */
                minimumHeight = parent.resources.getDimensionPixelSize(R.dimen.action_bar_height)
            }) {}
        } else {
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_group_tile, parent, false)) {}
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < offset) return
        val entry = entries[position - offset]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.group_name).text = entry.group.name
        val unread = unreadByGroup[entry.group.id] ?: 0
        view.findViewById<TextView>(R.id.group_unread).apply {
            // A count of 0, or no count for the group, hides the badge.
            isVisible = unread > 0
            text = unread.toString()
        }
        ImageLoader.load(entry.group.image?.versions, view.findViewById<ImageView>(R.id.group_image), ImageLoadMode.PLAIN)
        // The position is read when the tile is tapped and includes the header offset, so it is an
        // adapter position, not an index into entries.
        view.setOnClickListener { onClick(entry, holder.bindingAdapterPosition) }
    }

    private companion object {
        const val HEADER = 0
        const val GROUP = 1
    }
}
