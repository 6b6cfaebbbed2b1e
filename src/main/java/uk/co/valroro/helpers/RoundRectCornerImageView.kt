/*
 * Clips an image view to a rounded rectangle by giving it an outline provider and turning on
 * clipToOutline.
 */
package uk.co.valroro.helpers

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

/** A picture with rounded corners (a thumbnail of what a comment attaches). */
class RoundRectCornerImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    init {
        outlineProvider = object : ViewOutlineProvider() {
            // The radius is 8 dp in pixels, so 16 px at density 2. The rectangle uses the view's
            // size at the moment the outline is requested.
            override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, 8 * resources.displayMetrics.density)
        }
        // Without this, the outline would shape only the shadow and would not clip the drawn
        // image.
        clipToOutline = true
    }
}
