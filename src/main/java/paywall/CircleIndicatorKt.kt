/*
 * Binds a CircleIndicator3 to a ViewPager2 and its adapter, keeping the dots in step with adapter
 * changes and tinting them with theme colors.
 */
package paywall

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import me.relex.circleindicator.CircleIndicator3
import app.ui.ThemeColor

fun <T: RecyclerView.ViewHolder> CircleIndicator3.bindIndicator(viewPager: ViewPager2, adapter: RecyclerView.Adapter<T>) {
    setViewPager(viewPager)
    // Hide the indicator when there is at most one page.
    adapter.registerDataObserver {
        visibility = if (adapter.itemCount <= 1) View.GONE else View.VISIBLE
    }
    // The indicator's own observer redraws the dot count when the adapter's items change.
    adapter.registerAdapterDataObserver(adapterDataObserver)

    val selectedColor = ThemeColor.WALL_TINT.colorInt(context)
    val unselectedColor = ThemeColor.WALL_DETAIL.colorInt(context)

    tintIndicator(selectedColor, unselectedColor)
}
