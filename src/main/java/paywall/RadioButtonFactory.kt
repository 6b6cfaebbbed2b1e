/*
 * Creates a radio button in this view's context. The default indicator is replaced by a
 * transparent drawable, and the button gets weight 1 inside a RadioGroup. Its padding and drawable
 * spacing are set with dpToPx.
 */
package paywall

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat

fun View.createRadioButton(): RadioButton = RadioButton(context).apply {
    layoutParams = RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT)
        .apply {
            weight = 1f
        }
    buttonDrawable = ContextCompat.getDrawable(context, android.R.color.transparent)
    compoundDrawablePadding = 6.dpToPx().toInt()
    setPadding(
        12.dpToPx().toInt(),
        4.dpToPx().toInt(),
        12.dpToPx().toInt(),
        4.dpToPx().toInt()
    )
}
