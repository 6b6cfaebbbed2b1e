/*
 * Preference row with a ripple background, no divider above and its title in the theme's post_tint
 * colour, all set after the base bind.
 */
package uk.co.valroro.ui.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.widget.TextViewStyler
import theme.ThemeColors

class LogoutPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.preferenceStyle,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder?.setDividerAllowedAbove(false)
        holder?.itemView?.background = ThemeColors.forContext(context).drawable("post_background_ripple")

        val title = holder?.itemView?.findViewById<TextView>(android.R.id.title)
        title?.let {
            // Uses post_tint rather than the post_text colour of the other rows, so this title
            // stands apart; the summary keeps its default colour.
            TextViewStyler.applyTextColor(it, ThemeColors.forContext(context).color("post_tint"))
        }
    }
}
