package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import resource.Resource
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import kotlin.reflect.KClass

/**
 * A list whose rows are made from layouts and holder classes: one row layout for the items, and
 * one row that stands alone when the list is loaded and empty. Each holder class takes the row's
 * view and the tap listener.
 */
open class BaseEndlessListAdapter<T>(
    private val emptyLayoutId: Pair<Int, KClass<*>>,
    private val listOfLayoutIdToViewHolder: List<Pair<Int, KClass<*>>>,
    private val onItemClick: (T, Int) -> Unit = { _, _ -> }
) : RecyclerView.Adapter<BaseEndlessListViewHolder<*>>() {

    private var resource: Resource<T> = Resource.Loading(emptyList())

    fun currentResource(): Resource<T> = resource

    fun submitResource(resource: Resource<T>) {
        this.resource = resource
        notifyDataSetChanged()
    }

    private fun isEmptyRow(position: Int) = resource.data.isEmpty() && position == 0

    override fun getItemCount(): Int = when {
        resource.data.isNotEmpty() -> resource.data.size
        resource is Resource.Loading -> 0
        else -> 1
    }

    override fun getItemViewType(position: Int): Int =
        if (isEmptyRow(position)) emptyLayoutId.first else listOfLayoutIdToViewHolder.first().first

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseEndlessListViewHolder<*> {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        val holderClass = (listOf(emptyLayoutId) + listOfLayoutIdToViewHolder).first { it.first == viewType }.second
        return holderClass.java.getConstructor(View::class.java, Function2::class.java)
            .newInstance(view, onItemClick) as BaseEndlessListViewHolder<*>
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: BaseEndlessListViewHolder<*>, position: Int) {
        if (!isEmptyRow(position)) (holder as BaseEndlessListViewHolder<T>).bindItem(resource.data[position])
    }
}
