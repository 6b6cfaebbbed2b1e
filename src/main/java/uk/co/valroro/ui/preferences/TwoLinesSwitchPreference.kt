/*
 * Switch preference row with no dividers whose title wraps to at most two lines and dims when the
 * preference is disabled; unlike the other rows, it keeps the default background.
 */
package uk.co.valroro.ui.preferences

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference
import app.ui.ThemeColor
import androidx.core.graphics.ColorUtils

class TwoLinesSwitchPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.switchPreferenceStyle,
    defStyleRes: Int = 0
) : SwitchPreference(context, attrs, defStyleAttr, defStyleRes) {

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        holder.apply {
            setDividerAllowedAbove(false)
            setDividerAllowedBelow(false)

            val title = itemView.findViewById<TextView>(android.R.id.title)

            // States are matched in order: the first entry applies when the preference is not
            // enabled and gives POST_TEXT at alpha 178 of 255, about 70%; the empty set matches
            // every other state, so it must stay last.
            title.setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf()
                    ),
                    intArrayOf(
                        ColorUtils.setAlphaComponent(ThemeColor.POST_TEXT.colorInt(context), 178),
                        ThemeColor.POST_TEXT.colorInt(context)
                    )
                )
            )
            // Clears single-line mode so that the two-line limit below can take effect.
            title.isSingleLine = false
            title.maxLines = 2
        }
    }
}
