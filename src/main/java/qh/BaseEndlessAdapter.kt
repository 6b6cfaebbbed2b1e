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
    private val onItemClick: (T, Int) -> Unit,
    private val emptyItem: Pair<Int, KClass<out BaseEndlessListViewHolder<*>>>? = null,
    private val defaults: Defaults<T>? = null
) : RecyclerView.Adapter<BaseEndlessListViewHolder<T>>() {

    /**
     * The form of the lists that also name the row shown when a loaded list is empty, a header row
     * (none so far) and their [Defaults], which give each item's id and kind of row.
     */
    constructor(
        emptyItem: Pair<Int, KClass<out BaseEndlessListViewHolder<*>>>,
        headerItem: Pair<Int, KClass<out BaseEndlessListViewHolder<*>>>?,
        endlessLoaderItem: Pair<Int, KClass<out BaseEndlessListViewHolder<*>>>,
        viewHolders: List<Pair<Int, KClass<out BaseEndlessListViewHolder<*>>>>,
        defaults: Defaults<T>,
        onItemClick: (T, Int) -> Unit
    ) : this(endlessLoaderItem, viewHolders, defaults::itemId, onItemClick, emptyItem, defaults)

    /** An item's id and the kind of row (an index of the row holders) that shows it. */
    interface Defaults<T> {
        fun itemId(item: T): Int
        fun viewType(item: T): Int
    }

    /** Whether the loader row shows while the list loads more. */
    var showShimmer = true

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

    private fun loading() = resource is Resource.Loading && showShimmer

    private fun empty() = emptyItem != null && resource.data.isEmpty() && resource !is Resource.Loading

    open fun onNewViewHolder(newViewHolder: BaseEndlessListViewHolder<T>): BaseEndlessListViewHolder<T> {
        return newViewHolder
    }

    override fun getItemCount() = resource.data.size + if (loading() || empty()) 1 else 0

    override fun getItemId(position: Int) = if (position < resource.data.size) itemIdProvider(resource.data[position]).toLong() else RecyclerView.NO_ID

    override fun getItemViewType(position: Int) =
        when {
            empty() -> EMPTY
            position >= resource.data.size -> LOADER
            else -> defaults?.viewType(resource.data[position]) ?: ((resource.data[position] as? ListItem)?.viewType ?: 0)
        }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseEndlessListViewHolder<T> {
        val (layout, holder) = when (viewType) {
            LOADER -> endlessLoaderItem
            EMPTY -> emptyItem!!
            else -> viewHolders[viewType]
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val created = holder.java.getConstructor(View::class.java, Function2::class.java).newInstance(view, onItemClick)
        return onNewViewHolder(created as BaseEndlessListViewHolder<T>)
    }

    override fun onBindViewHolder(holder: BaseEndlessListViewHolder<T>, position: Int) {
        if (position < resource.data.size) holder.bindItem(resource.data[position])
    }

    private companion object {
        const val LOADER = -1
        const val EMPTY = -2
    }
}
