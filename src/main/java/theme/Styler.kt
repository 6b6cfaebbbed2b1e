package theme

import android.view.View
import androidx.core.graphics.ColorUtils

/** A text style of the community's theme: its colour. */
class TextStyle(val color: Int)

/** The community's text styles, by the theme's colour keys ("post_tint", "post_detail", ...). */
class Styler(private val colors: ThemeColors) {
    fun styleFor(key: String) = TextStyle(colors.color(key))
}

fun View.styler() = Styler(ThemeColors.from(context))

/** [foreground] laid over [background] at [ratio] (0: all background, 1: all foreground). */
fun blendColors(ratio: Float, foreground: Int, background: Int): Int = ColorUtils.blendARGB(background, foreground, ratio)
