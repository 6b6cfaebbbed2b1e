/*
 * A text view that shows how many people ask to join the group. It reads that count from the bound
 * GroupHeaderWidgetVM. A tap calls the view model's refresh, which passes the view model to its
 * listener's onRefresh.
 */
package sr

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LifecycleOwner
import app.mvvm.Bindable
import uk.co.valroro.lippert.R

/** The group header card: how many ask to join; a tap looks again. */
class GroupHeaderWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs), Bindable<GroupHeaderWidgetVM> {
    override var vm: GroupHeaderWidgetVM? = null

    init {
        // Converts 12dp to pixels. For example, a density of 2.0 gives 24px on every side.
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        // Reads vm when the tap happens, so a tap before bind or after unbind does nothing.
        setOnClickListener { vm?.refresh() }
    }

    override fun bind(owner: LifecycleOwner, vm: GroupHeaderWidgetVM) {
        this.vm = vm
        // The count is passed twice: once to pick the plural form and once to fill the format
        // argument.
        text = resources.getQuantityString(R.plurals.membership_requests, vm.initialMemberCount, vm.initialMemberCount)
    }

    override fun unbind() {
        vm = null
    }
}
