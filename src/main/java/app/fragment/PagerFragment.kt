/*
 * Hosts child fragments in a ViewPager with a TabLayout strip, building each page on demand
 * through the subclass's createPage. The adapter is made in onCreate but attached in
 * onViewCreated, after the tab titles are read, because both the page count and the titles come
 * from that title array. Tab colours come from theme keys that subclasses may override.
 */
package app.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import theme.ThemeColors
import com.google.android.material.tabs.TabLayout
import uk.co.valroro.lippert.R

abstract class PagerFragment : BaseFragment() {

    private var pager: ViewPager? = null
    private var tabStrip: TabLayout? = null
    private var tabTitles: Array<CharSequence>? = null
    private var adapter: PagerAdapter? = null
    private val viewCache = mutableMapOf<Int, View>()

    protected abstract fun getPageCount(): Int

    protected abstract fun createPage(pageNumber: Int): Fragment

    protected fun getTabTitles(): Array<CharSequence>? {
        return tabTitles
    }

    protected fun getPager(): ViewPager? {
        return pager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = PagerAdapter(childFragmentManager)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The value of getPageCount is used as a text-array resource id; the length of that array,
        // not the value itself, is what the adapter reports as the page count.
        tabTitles = resources.getTextArray(getPageCount())
        pager = view.findViewById(R.id.pager)
        pager?.adapter = adapter
        tabStrip = view.findViewById(R.id.pager_title_strip)
        tabStrip?.setSelectedTabIndicatorColor(ThemeColors.from(this).getColor(textColorKey()))
        tabStrip?.setTabTextColors(ThemeColors.from(this).getColor(titleColorKey()), ThemeColors.from(this).getColor(tintColorKey()))
        tabStrip?.setBackgroundColor(ThemeColors.from(this).getColor(backgroundColorKey()))
        // Super runs last, so the base's status bar and action bar setup follows the pager wiring.
        super.onViewCreated(view, savedInstanceState)
    }

    protected open fun textColorKey(): String {
        return "post_text"
    }

    protected open fun tintColorKey(): String {
        return "post_tint"
    }

    protected open fun titleColorKey(): String {
        return "post_text"
    }

    protected open fun backgroundColorKey(): String {
        return "post_background"
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Only the visible page is resumed; the others stay started, as
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT sets.
     */
    inner class PagerAdapter constructor(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            // Throws if asked before onViewCreated has loaded the titles.
            return getTabTitles()!!.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return getTabTitles()!![position]
        }

        override fun getItem(position: Int): Fragment {
            return createPage(position)
        }
    }
}
