// Stand-in for the FlowLayoutManager library (served from JCenter, which is gone): a RecyclerView layout
// manager that lays its items out in rows, left to right (or from the right), wrapping to a new row
// where the next item does not fit.
package com.xiaofeng.flowlayoutmanager

import androidx.recyclerview.widget.RecyclerView

enum class Alignment { LEFT, RIGHT }

class FlowLayoutManager : RecyclerView.LayoutManager() {
    private var alignment = Alignment.LEFT
    private var autoMeasure = false

    fun setAlignment(alignment: Alignment): FlowLayoutManager = apply { this.alignment = alignment }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun setAutoMeasureEnabled(enabled: Boolean) {
        autoMeasure = enabled
    }

    override fun isAutoMeasureEnabled() = autoMeasure

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val left = paddingLeft
        val right = width - paddingRight
        var x = 0
        var y = paddingTop
        var rowHeight = 0
        for (position in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val w = getDecoratedMeasuredWidth(view)
            val h = getDecoratedMeasuredHeight(view)
            if (x > 0 && left + x + w > right) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            val start = if (alignment == Alignment.LEFT) left + x else right - x - w
            layoutDecorated(view, start, y, start + w, y + h)
            x += w
            rowHeight = maxOf(rowHeight, h)
        }
    }
}
