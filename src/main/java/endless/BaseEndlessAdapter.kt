/*
 * Rows below headers.size are header rows whose view type is the header's own layout id, and later
 * rows are items offset by the header count. Because view types double as layout ids,
 * onCreateViewHolder inflates the type directly, then gives the item layout to
 * createNotificationHolder and every other layout to createPromptHolder.
 */
package endless

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import resource.Resource
import uk.co.valroro.adapter.BaseEndlessListViewHolder2

/**
 * A list of items, each in the [itemRes] layout, below the header rows whose layouts [headers]
 * names (a prompt, for instance).
 */
abstract class BaseEndlessAdapter<T>(private val itemRes: Int) : RecyclerView.Adapter<BaseEndlessListViewHolder2<T, Void>>() {

    val headers: MutableList<Int> = mutableListOf()

    var items: List<T> = emptyList()
        private set

    abstract fun createNotificationHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<T, Void>

    abstract fun createPromptHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<T, Void>

    fun updateItems(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setItems(resource: Resource<T>) = updateItems(resource.data)

    override fun getItemCount() = headers.size + items.size

    /**
     * With two headers and three items there are five rows, and position 3 has type itemRes and
     * binds items[1].
     */
    override fun getItemViewType(position: Int) = if (position < headers.size) headers[position] else itemRes

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseEndlessListViewHolder2<T, Void> {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return if (viewType == itemRes) createNotificationHolder(view, viewType) else createPromptHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: BaseEndlessListViewHolder2<T, Void>, position: Int) {
        // Header rows are never bound, so they show their inflated layout as it is.
        if (position >= headers.size) holder.bindCustomView(items[position - headers.size], null)
    }
}
