package graphics

import androidx.core.graphics.ColorUtils

object ColorTint {
    /** The colour with the alpha given from 0 to 255. */
    fun applyAlpha(color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha)
}
