/*
 * Preference category header with no divider above or below and its title in the theme's
 * wall_detail colour, set after the base class binds the view.
 */
package uk.co.valroro.ui.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import app.widget.TextViewStyler
import theme.ThemeColors

class DisciplePreferenceCategory @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.preferenceCategoryStyle,
    defStyleRes: Int = 0
) : PreferenceCategory(context, attrs, defStyleAttr, defStyleRes) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder?.setDividerAllowedAbove(false)
        holder?.setDividerAllowedBelow(false)
        // Unlike the item rows, this header keeps its background; only the title colour changes.
        holder?.itemView?.findViewById<TextView>(android.R.id.title)?.let {
            TextViewStyler.applyTextColor(it, ThemeColors.forContext(context).color("wall_detail"))
        }
    }
}
