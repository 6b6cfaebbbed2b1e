package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import resource.Resource
import uk.co.valroro.adapter.BaseEndlessListViewHolder2

/**
 * A list of [T] that grows page by page: its rows are [rowLayoutResId], each bound by the holder
 * that createHolder makes; while more load, a last row of [loadingLayoutResId] shows. A list of
 * several kinds of rows gives each its view type ([getViewType]) and view ([inflateView]).
 */
abstract class EndlessListAdapter<T, L>(
    private val loadingLayoutResId: Int,
    private val rowLayoutResId: Int,
    @Suppress("unused") private val headerLayoutResId: Int = rowLayoutResId
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<T> = emptyList()
    private var loading = false

    abstract fun createHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<T, L>

    /** The list as [resource] holds it. */
    fun submit(resource: Resource<T>) {
        items = resource.data
        loading = resource is Resource.Loading
        done = resource is Resource.Loaded || resource is Resource.Error
        notifyDataSetChanged()
    }

    fun submitResource(resource: Resource<T>) = submit(resource)

    private var done = false

    /** A further page is on its way. */
    val isLoading: Boolean get() = loading

    /** The list came to its end (its last page, or a failure). */
    val isDone: Boolean get() = done

    fun items(): List<T> = items

    fun currentItems(): List<T> = items

    open fun getViewType(position: Int): Int = ROW

    open fun inflateView(context: android.content.Context, viewType: Int, parent: ViewGroup): View =
        LayoutInflater.from(context).inflate(rowLayoutResId, parent, false)

    override fun getItemCount() = items.size + if (loading) 1 else 0

    override fun getItemViewType(position: Int) = if (position < items.size) getViewType(position) else LOADING

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType != LOADING) createHolder(inflateView(parent.context, viewType, parent), viewType)
        else object : RecyclerView.ViewHolder(inflater.inflate(loadingLayoutResId, parent, false)) {}
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < items.size) (holder as BaseEndlessListViewHolder2<T, L>).bindCustomView(items[position], null)
    }

    private companion object {
        const val ROW = 0
        const val LOADING = -1
    }
}
