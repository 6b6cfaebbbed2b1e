package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.Identifiable
import resource.Resource
import uk.co.valroro.adapter.BaseEndlessListViewHolder2

/**
 * A list of a [Resource]'s items whose rows' layouts are their view types: while it loads with
 * nothing yet, one row of [dataLoadingResId]; loaded empty, one row of [emptyResId]; while more
 * load at its end (when endless), a last row of [footerLoadingResId].
 */
abstract class ResourceListAdapter<T>(
    private val emptyResId: Int,
    private val dataLoadingResId: Int,
    private val footerLoadingResId: Int
) : RecyclerView.Adapter<BaseEndlessListViewHolder2<*, *>>() {
    private var resource: Resource<out T> = Resource.Loading(emptyList())

    open fun isEndlessEnabled(): Boolean = true

    open fun inflateView(context: Context, resourceId: Int, parent: ViewGroup): View =
        LayoutInflater.from(context).inflate(resourceId, parent, false)

    abstract fun createHolder(view: View, i: Int): BaseEndlessListViewHolder2<*, *>

    fun submit(resource: Resource<out T>) {
        this.resource = resource
        notifyDataSetChanged()
    }

    fun getItems(): List<T> = resource.data

    fun getItem(position: Int): T = resource.data[position]

    val isEmpty: Boolean get() = resource.data.isEmpty()

    /** The item of [id], when the list holds it. */
    fun findItem(id: String): T? = resource.data.firstOrNull { (it as? Identifiable)?.id == id }

    /** Shows [item] again, changed in place. */
    fun updateItem(item: T) {
        val position = resource.data.indexOfFirst { it === item }
        if (position >= 0) notifyItemChanged(position)
    }

    private fun hasFooter() = isEndlessEnabled() && resource is Resource.Loading && resource.data.isNotEmpty()

    override fun getItemCount(): Int = if (resource.data.isEmpty()) 1 else resource.data.size + if (hasFooter()) 1 else 0

    override fun getItemViewType(position: Int): Int = when {
        resource.data.isEmpty() -> if (resource is Resource.Loading) dataLoadingResId else emptyResId
        position >= resource.data.size -> footerLoadingResId
        else -> 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseEndlessListViewHolder2<*, *> {
        val view = inflateView(parent.context, viewType, parent)
        return if (viewType == emptyResId || viewType == dataLoadingResId) BaseEndlessListViewHolder2<Any, Any>(view) else createHolder(view, viewType)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: BaseEndlessListViewHolder2<*, *>, position: Int) {
        if (position < resource.data.size) (holder as BaseEndlessListViewHolder2<T, Any?>).bindCustomView(resource.data[position], null)
    }
}

/** The items shown, as the screens read them. */
val <T> ResourceListAdapter<T>.items: List<T> get() = getItems()
