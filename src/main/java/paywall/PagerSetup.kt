/*
 * Makes a ViewPager2 show neighbouring pages peeking in at both sides: nearby pages stay laid out,
 * a page transformer slides and shrinks each page by its position, and an item decoration pads
 * every page horizontally.
 */
package paywall

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

fun ViewPager2.setupPager() {
    offscreenPageLimit = 3

    val pageMarginPx = 40.dpToPx()
    val offsetPx = 30.dpToPx()

    fun transformPage(page: View, position: Float) {
        // At position 1 the page shifts left by 70dp in pixels (40 + 30), pulling the next page
        // into view.
        page.translationX = -(offsetPx + pageMarginPx) * position
        page.scaleY = 1 - (0.05f * abs(position))
    }

    val fixPageTransformer = ViewPager2.PageTransformer { page, position ->
        transformPage(page, position)
    }
    setPageTransformer(fixPageTransformer)

    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.right = offsetPx.toInt()
            outRect.left = offsetPx.toInt()
        }
    })
}
