package endlesslist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import resource.Resource
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of the items of a [Resource] in rows of [itemLayoutId]: while it loads with nothing yet,
 * one row of [loadingStateLayoutId]; loaded empty, one row of [emptyStateLayoutId].
 */
abstract class BaseEndlessListAdapter(
    private val emptyStateLayoutId: Int,
    private val loadingStateLayoutId: Int,
    private val itemLayoutId: Int
) : RecyclerView.Adapter<BaseEndlessListViewHolder2<*, *>>() {
    private var resource: Resource<*> = Resource.Loading(emptyList<Any>())

    fun submit(resource: Resource<out Any?>) {
        this.resource = resource
        notifyDataSetChanged()
    }

    /** The holder of an item row of [view]; null for a plain row. */
    abstract fun createViewHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<*, *>?

    override fun getItemCount() = if (resource.data.isEmpty()) 1 else resource.data.size

    override fun getItemViewType(position: Int) = when {
        resource.data.isNotEmpty() -> ITEM
        resource is Resource.Loading -> LOADING
        else -> EMPTY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseEndlessListViewHolder2<*, *> {
        val layout = when (viewType) { ITEM -> itemLayoutId; LOADING -> loadingStateLayoutId; else -> emptyStateLayoutId }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return (if (viewType == ITEM) createViewHolder(view, viewType) else null) ?: BaseEndlessListViewHolder2<Any, Any>(view)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: BaseEndlessListViewHolder2<*, *>, position: Int) {
        if (getItemViewType(position) == ITEM) (holder as BaseEndlessListViewHolder2<Any?, Any?>).bindCustomView(resource.data[position], null)
    }

    private companion object {
        const val ITEM = 0
        const val LOADING = 1
        const val EMPTY = 2
    }
}
