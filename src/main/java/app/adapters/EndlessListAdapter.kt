package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import resource.Resource
import uk.co.valroro.adapter.BaseEndlessListViewHolder2

/**
 * A list of [T] that grows page by page: its rows are [rowLayoutResId], each bound by the holder
 * that createHolder makes; while more load, a last row of [loadingLayoutResId] shows.
 */
abstract class EndlessListAdapter<T, L>(
    private val loadingLayoutResId: Int,
    private val rowLayoutResId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<T> = emptyList()
    private var loading = false

    abstract fun createHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<T, L>

    /** The list as [resource] holds it. */
    fun submit(resource: Resource<T>) {
        items = resource.data
        loading = resource is Resource.Loading
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size + if (loading) 1 else 0

    override fun getItemViewType(position: Int) = if (position < items.size) ROW else LOADING

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == ROW) createHolder(inflater.inflate(rowLayoutResId, parent, false), viewType)
        else object : RecyclerView.ViewHolder(inflater.inflate(loadingLayoutResId, parent, false)) {}
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < items.size) (holder as BaseEndlessListViewHolder2<T, L>).bindCustomView(items[position], null)
    }

    private companion object {
        const val ROW = 0
        const val LOADING = 1
    }
}
