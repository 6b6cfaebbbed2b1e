/*
 * Builds one padded text row per entry of the card's model, and each tap passes its entry back to
 * that model. Rows are made only in bind, from the entries' current values, which are not observed
 * afterwards.
 */
package qr

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.mvvm.Bindable
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupListEntry
import uk.co.valroro.lippert.R

/** The group list card: a row of the groups' names, then "all groups"; a tap goes to the card's model. */
class GroupListWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), Bindable<GroupListWidgetVM> {
    override var vm: GroupListWidgetVM? = null

    override fun bind(owner: LifecycleOwner, vm: GroupListWidgetVM) {
        this.vm = vm
        // Clearing first keeps a rebind from duplicating rows.
        removeAllViews()
        vm.items.forEach { item ->
            addView(TextView(context).apply {
                val padding = (12 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                // A group entry shows the group's name; any other entry, or a null value, shows
                // the "all groups" text.
                text = when (val entry = item.value.value) {
                    is GroupListEntry.GroupItem -> entry.group.name
                    else -> context.getString(R.string.all_groups)
                }
                // The model given to bind is captured here, so taps still reach it after unbind.
                setOnClickListener { vm.onItemSelected(item) }
            })
        }
    }

    override fun unbind() {
        vm = null
    }
}
