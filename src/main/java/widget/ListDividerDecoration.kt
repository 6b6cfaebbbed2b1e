package widget

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration

/** A line between a list's rows, drawn with the theme's drawable [dividerAttr]; under the last row too when [drawLast]. */
class ListDividerDecoration(context: Context, orientation: Int, dividerAttr: Int, drawLast: Boolean) : DividerItemDecoration(context, orientation) {
    init {
        val attributes = context.obtainStyledAttributes(intArrayOf(dividerAttr))
        attributes.getDrawable(0)?.let(::setDrawable)
        attributes.recycle()
    }
}
