package qh

import android.view.View
import uk.co.valroro.adapter.BaseEndlessListViewHolder

/** The row that shows while a list loads more. */
class ShimmerViewHolder<T>(root: View, onClick: (T, Int) -> Unit) : BaseEndlessListViewHolder<T>(root, onClick)
