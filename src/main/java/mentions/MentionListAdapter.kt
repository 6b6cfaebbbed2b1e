package mentions

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.widget.inflate
import uk.co.valroro.lippert.R

/**
 * Base adapter for at-mention suggestions of type [T]
 */
abstract class MentionListAdapter<T> : RecyclerView.Adapter<MentionViewHolder>() {

    /**
     * The adapter's own list. replaceItems copies elements into it, so later changes to the
     * caller's list show only after the next replace.
     */
    private val items = mutableListOf<T>()

    /**
     * Swaps the whole list and rebinds every row. There is no diffing, so rows get no per-item
     * change animations.
     */
    fun replaceItems(newItems: List<T>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Every view type inflates the same at-mention row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MentionViewHolder {
        return MentionViewHolder(parent.inflate(R.layout.item_atmention_user))
    }

    override fun getItemCount(): Int = items.size

    /**
     * Binds [item] at [position] to the given [itemView]
     */
    abstract fun bindItem(itemView: View, item: T, position: Int)

    /**
     * Override of the standard RecyclerAdapter function, calls the custom version that provides our data
     */
    override fun onBindViewHolder(holder: MentionViewHolder, position: Int) {
        holder.itemView.let {
            // Each bind receives both the item and its adapter position.
            bindItem(it, items[position], position)
        }
    }
}
