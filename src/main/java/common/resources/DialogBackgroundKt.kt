/*
 * Builds a rounded, solid-filled Drawable coloured from the theme for the receiving Context.
 */
package common.resources

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import app.ui.ThemeColor
import top.defaults.drawabletoolbox.DrawableBuilder

fun Context.createBackground(): Drawable {
  // Converts 5dp to pixels: density 2.0 gives 10, and toInt below truncates 13.125 to 13.
  val radius = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      5f,
      resources.displayMetrics
  )

  return DrawableBuilder().rectangle()
      .solidColor(ThemeColor.POST_BACKGROUND.colorInt(this))
      .cornerRadius(radius.toInt())
      .build()
}
