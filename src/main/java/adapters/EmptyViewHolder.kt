package adapters

import android.view.View
import uk.co.valroro.adapter.BaseEndlessListViewHolder

/** The row that an empty list shows alone. */
class EmptyViewHolder(root: View, onClick: (Any, Int) -> Unit) : BaseEndlessListViewHolder<Any>(root, onClick)
