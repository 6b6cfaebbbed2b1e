package app.pager

import androidx.viewpager2.widget.ViewPager2
import app.ui.OverscrollEffectFactory

object EdgeEffectInitializer {
    /**
     * Overscroll is drawn by the pager's inner RecyclerView, so the factory is set there.
     */
    fun applyEdgeEffect(pager: ViewPager2) {
        pager.mRecyclerView.edgeEffectFactory = OverscrollEffectFactory
    }
}
