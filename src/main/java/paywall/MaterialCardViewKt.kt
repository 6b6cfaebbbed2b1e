/*
 * Converts the dp stroke width to pixels and applies it with the colour; without a stroke the
 * width becomes zero and the colour is left as it was.
 */
package paywall

import com.google.android.material.card.MaterialCardView

internal fun MaterialCardView.applyStroke(
    color: Int,
    hasStroke: Boolean,
    strokeWidth: Int
) {
    if (hasStroke) {
        setStrokeColor(color)
        setStrokeWidth(strokeWidth.dpToPx().toInt())
    } else {
        setStrokeWidth(0.dpToPx().toInt())
    }
}
