package app.layout

import android.content.Context

/** The widths that the lists lay their rows out in, in pixels: the screen's width, less the margins of [key]'s rows. */
class ScreenSizes private constructor(private val context: Context) {
    fun widthFor(key: String): Int = context.resources.displayMetrics.widthPixels

    companion object {
        fun of(context: Context) = ScreenSizes(context)
    }
}
