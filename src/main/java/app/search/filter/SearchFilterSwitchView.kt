/*
 * Shows one on/off search filter option. bind inflates a titled row into this frame, sets the
 * switch from the field, and writes each toggle back into the field before running the supplied
 * callback; clear resets both the switch and the field.
 */
package app.search.filter

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import extensions.addListener
import filterfields.SearchFilterField
import uk.co.valroro.lippert.R
import app.paywall.ViewIds
import filterviews.ClearableFilter as CommentState

class SearchFilterSwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CommentState {

    /**
     * Set by bind and null until then, so clear before bind only resets the switch.
     */
    var field: SearchFilterField? = null

    private var onValueChanged: () -> Unit = {}

    fun bind(field: SearchFilterField, onValueChanged: () -> Unit) {
        this.field = field
        this.onValueChanged = onValueChanged
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_search_filter_switch_option, this, true)
        view.findViewById<TextView>(ViewIds.optionTitle).text = field.title

        (view.findViewById<SwitchCompat>(ViewIds.switchBox)).isChecked = field.value == true
        // Only a field value of true checks the switch. The listener stores the new state in the
        // field before the callback runs, so the callback sees the updated value.
        view.findViewById<SwitchCompat>(ViewIds.switchBox).addListener { isChecked ->
            field.value = isChecked
            onValueChanged()
        }
    }

    override fun clear() {
        // Clearing stores null rather than false, so the field holds no value at all: unchecking
        // runs the bound listener, which stores false, so null is stored after it.
        (findViewById<SwitchCompat>(ViewIds.switchBox)).isChecked = false
        field?.value = null
    }
}
