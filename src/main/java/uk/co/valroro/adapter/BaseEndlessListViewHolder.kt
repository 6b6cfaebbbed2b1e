package uk.co.valroro.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row of an endless list: it shows one item, and a tap on it goes to the list's listener. */
open class BaseEndlessListViewHolder<T>(root: View, private val listener: (T, Int) -> Unit) : RecyclerView.ViewHolder(root) {
    private var item: T? = null

    init {
        root.setOnClickListener { item?.let { listener(it, bindingAdapterPosition) } }
    }

    fun bindItem(element: T) {
        item = element
        bind(element)
    }

    open fun bind(element: T) = Unit
}
