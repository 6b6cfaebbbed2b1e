/*
 * Plain preference row styled after the base bind: ripple background, no divider above, and title
 * and summary both in the POST_TEXT theme colour. The summary is also set up so that links inside
 * it can be tapped.
 */
package uk.co.valroro.ui.preferences

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.ui.ThemeColor
import app.widget.TextViewStyler
import theme.ThemeColors

class DisciplePreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.preferenceStyle,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val ripple = ThemeColors.forContext(context).drawable("post_background_ripple")
        val foreground = ThemeColor.POST_TEXT.colorInt(context)

        // Suppresses only the divider above; the divider below is left to the base class.
        holder?.setDividerAllowedAbove(false)
        holder?.itemView?.background = ripple

        val title = holder?.itemView?.findViewById<TextView>(android.R.id.title)
        val summary = holder?.itemView?.findViewById<TextView>(android.R.id.summary)
        title?.let {
            TextViewStyler.applyTextColor(it, foreground)
        }
        summary?.let {
            TextViewStyler.applyTextColor(it, foreground)
            // LinkMovementMethod lets link spans in the summary respond to taps; clickable and
            // focusable are set so the TextView receives those touches.
            it.movementMethod = LinkMovementMethod.getInstance()
            it.isClickable = true
            it.isFocusable = true
        }
    }
}
