/*
 * Places children in lines, wrapping a child to a new line when it would overflow the inner width.
 * Measuring also hides children past maxLines by making them GONE and updates hasMoreLines. Layout
 * then repeats the same wrap rule over the visible children only.
 */
package profile.badges

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData

/**
 * Lays its children out in lines, left to right, each line as high as its highest child. At most
 * [maxLines] lines show (-1: all); [hasMoreLines] tells whether the children take more lines than
 * the last limit set.
 */
class BadgesFlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    val hasMoreLines = MutableLiveData(false)
    /**
     * Holds the last non-negative maxLines, so setting -1 shows all lines but hasMoreLines still
     * compares against that earlier limit (0 at first).
     */
    private var limit = 0

    var maxLines: Int = -1
        set(value) {
            field = value
            if (value >= 0) limit = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var lines = 0
        var lineHeight = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            if (lines == 0 || x + child.measuredWidth > width) {
                lines++
                x = 0
                lineHeight = 0
            }
            val shown = maxLines < 0 || lines <= maxLines
            child.visibility = if (shown) View.VISIBLE else View.GONE
            // The height grows only by what a taller child adds to its line, so each line counts
            // once at its tallest child.
            if (shown && child.measuredHeight > lineHeight) {
                height += child.measuredHeight - lineHeight
                lineHeight = child.measuredHeight
            }
            x += child.measuredWidth
        }
        // The value is set only on change, so observers are not told the same answer on every
        // measure.
        if (hasMoreLines.value != lines > limit) hasMoreLines.value = lines > limit
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l - paddingLeft - paddingRight
        var x = 0
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // Requiring x > 0 keeps a child on the line it starts, even when it alone is wider
            // than the space.
            if (x > 0 && x + child.measuredWidth > width) {
                x = 0
                y += lineHeight
                lineHeight = 0
            }
            child.layout(paddingLeft + x, y, paddingLeft + x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
    }
}
