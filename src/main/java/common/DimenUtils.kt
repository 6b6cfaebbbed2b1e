package common

import android.content.res.Resources

/** Sizes in pixels. */
object DimenUtils {
    fun dpToPx(context: android.content.Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

    /** How far a list scrolls while a header fades: the top bar's height in pixels and [extraDp] more. */
    fun scrollRange(extraDp: Int, toolbarHeight: Int): Float = toolbarHeight + extraDp * Resources.getSystem().displayMetrics.density
}
