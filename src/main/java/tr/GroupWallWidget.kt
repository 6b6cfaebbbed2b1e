/*
 * Shows a group as one padded line of text built from its name and member count, and sends taps to
 * whichever view model is currently bound.
 */
package tr

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LifecycleOwner
import app.mvvm.Bindable
import uk.co.valroro.lippert.R

/** The group card: the group's name and its members. */
class GroupWallWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs), Bindable<GroupWallWidgetVM> {
    override var vm: GroupWallWidgetVM? = null

    init {
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setOnClickListener { vm?.onClicked() }
    }

    override fun bind(owner: LifecycleOwner, vm: GroupWallWidgetVM) {
        this.vm = vm
        // The member count both picks the plural form and fills the text, and a missing name
        // becomes empty text.
        text = resources.getQuantityString(R.plurals.group_members, vm.group.membersCount, vm.group.name.orEmpty(), vm.group.membersCount)
    }

    override fun unbind() {
        vm = null
    }
}
