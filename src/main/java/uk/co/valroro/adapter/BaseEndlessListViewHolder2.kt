package uk.co.valroro.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row of a list that shows one item, with an extra value where the list gives one. */
open class BaseEndlessListViewHolder2<T, L>(root: View) : RecyclerView.ViewHolder(root) {
    open fun bindCustomView(element: T, extra: L?) = Unit
}
