package app.pager

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

object ViewPagerRecycler {
    /** The list that a ViewPager2 shows its pages in (its only child). */
    fun getRecyclerView(viewPager: ViewPager2): RecyclerView = viewPager.getChildAt(0) as RecyclerView
}
