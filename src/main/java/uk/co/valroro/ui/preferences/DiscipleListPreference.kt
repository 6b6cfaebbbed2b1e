/*
 * List preference whose row, after the base class binds it, gets the theme's
 * post_background_ripple drawable as background and the post_text colour for its title.
 */
package uk.co.valroro.ui.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import app.widget.TextViewStyler
import theme.ThemeColors

class DiscipleListPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.dialogPreferenceStyle,
    defStyleRes: Int = 0
) : ListPreference(context, attrs, defStyleAttr, defStyleRes) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        holder?.itemView?.background = ThemeColors.forContext(context).drawable("post_background_ripple")
        // Only the title is recoloured; the other views in the row keep the colours the base
        // layout gives them.
        holder?.itemView?.findViewById<TextView>(android.R.id.title)?.let { tv->
            TextViewStyler.applyTextColor(tv, ThemeColors.forContext(context).color("post_text"))
        }
    }
}
