/*
 * Installs the shared overscroll factory on the RecyclerView a ViewPager2 holds as its child 0.
 */
package app.pager

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ui.OverscrollEffectFactory

object EdgeEffectInitializer {
    fun applyEdgeEffect(pager: ViewPager2) {
        (pager.getChildAt(0) as RecyclerView).edgeEffectFactory = OverscrollEffectFactory
    }
}
