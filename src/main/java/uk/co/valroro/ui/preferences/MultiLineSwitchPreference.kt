/*
 * Switch preference row with no dividers, a ripple background and a post_text title to which
 * TextViewStyler.setMultiLine is applied, all styled after the base bind.
 */
package uk.co.valroro.ui.preferences

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference
import app.widget.TextViewStyler
import theme.ThemeColors

class MultiLineSwitchPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.switchPreferenceStyle,
    defStyleRes: Int = 0
) : SwitchPreference(context, attrs, defStyleAttr, defStyleRes) {

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        holder?.setDividerAllowedBelow(false)
        holder?.setDividerAllowedAbove(false)
        holder?.itemView?.background = ThemeColors.forContext(context).drawable("post_background_ripple")

        val title = holder?.itemView?.findViewById<TextView>(android.R.id.title)
        title?.let {
            // Sets the colour directly rather than through TextViewStyler.applyTextColor as the
            // other rows do; the summary and the switch are left unstyled.
            it.setTextColor(ThemeColors.forContext(context).color("post_text"))
            TextViewStyler.setMultiLine(it, true)
        }
    }
}
