package widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Region
import androidx.core.view.children
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/** A line between a list's rows, drawn with the theme's drawable [dividerAttr]; under the last row too when [drawLast]. */
class ListDividerDecoration(context: Context, private val orientation: Int, dividerAttr: Int, private val drawLast: Boolean) : DividerItemDecoration(context, orientation) {
    init {
        val attributes = context.obtainStyledAttributes(intArrayOf(dividerAttr))
        attributes.getDrawable(0)?.let(::setDrawable)
        attributes.recycle()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val last = parent.children.firstOrNull { !drawLast && parent.getChildAdapterPosition(it) == state.itemCount - 1 }
        c.save()
        // the last row's line lies past its edge, in its own decoration: left out of the drawing
        if (last != null) {
            val bounds = Rect().also { parent.getDecoratedBoundsWithMargins(last, it) }
            if (orientation == VERTICAL) bounds.set(0, last.bottom, parent.width, bounds.bottom) else bounds.set(last.right, 0, bounds.right, parent.height)
            bounds.offset(last.translationX.roundToInt(), last.translationY.roundToInt())
            @Suppress("DEPRECATION") c.clipRect(bounds, Region.Op.DIFFERENCE)
        }
        super.onDraw(c, parent, state)
        c.restore()
    }
}
