package qh

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import resource.Resource
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import kotlin.reflect.KClass

/**
 * A list of items in rows of several kinds: [viewHolders] pairs each kind's layout with its holder
 * class (made with the row's view and [onItemClick]); an item takes the kind at its
 * [ListItem.viewType] (the first for other items). While the list loads more, a last row of
 * [endlessLoaderItem] shows.
 */
abstract class BaseEndlessAdapter<T>(
    private val endlessLoaderItem: Pair<Int, KClass<out BaseEndlessListViewHolder<*>>>,
    private val viewHolders: List<Pair<Int, KClass<out BaseEndlessListViewHolder<*>>>>,
    private val itemIdProvider: (T) -> Int,
    private val onItemClick: (T, Int) -> Unit
) : RecyclerView.Adapter<BaseEndlessListViewHolder<T>>() {

    /** An item that names the kind of row that shows it. */
    interface ListItem {
        val viewType: Int
    }

    private var resource: Resource<T> = Resource.Loading(emptyList())

    init {
        setHasStableIds(true)
    }

    fun submitList(resource: Resource<T>) {
        this.resource = resource
        notifyDataSetChanged()
    }

    private fun loading() = resource is Resource.Loading

    open fun onNewViewHolder(newViewHolder: BaseEndlessListViewHolder<T>): BaseEndlessListViewHolder<T> {
        return newViewHolder
    }

    override fun getItemCount() = resource.data.size + if (loading()) 1 else 0

    override fun getItemId(position: Int) = if (position < resource.data.size) itemIdProvider(resource.data[position]).toLong() else RecyclerView.NO_ID

    override fun getItemViewType(position: Int) =
        if (position >= resource.data.size) LOADER else ((resource.data[position] as? ListItem)?.viewType ?: 0)

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseEndlessListViewHolder<T> {
        val (layout, holder) = if (viewType == LOADER) endlessLoaderItem else viewHolders[viewType]
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val created = holder.java.getConstructor(View::class.java, Function2::class.java).newInstance(view, onItemClick)
        return onNewViewHolder(created as BaseEndlessListViewHolder<T>)
    }

    override fun onBindViewHolder(holder: BaseEndlessListViewHolder<T>, position: Int) {
        if (position < resource.data.size) holder.bindItem(resource.data[position])
    }

    private companion object {
        const val LOADER = -1
    }
}
