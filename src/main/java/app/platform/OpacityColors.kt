package app.platform

import android.content.res.Resources
import androidx.annotation.IntegerRes
import theme.ThemeColors

/** A colour at the opacity that a resource gives in percent. */
object OpacityColors {
    fun applyOpacity(resources: Resources, color: Int, @IntegerRes percent: Int): Int =
        ThemeColors.withAlpha(color, resources.getInteger(percent) / 100f)
}
