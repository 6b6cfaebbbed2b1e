package common.resources

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import app.ui.ThemeColor
import nh.b_2

fun Context.createBackground(): Drawable {
  // Converts a 5dp corner radius to pixels. At density 2.0 this is 10px, truncated by toInt.
  val radius = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      5f,
      resources.displayMetrics
  )

  return b_2().v()
      .C(ThemeColor.POST_BACKGROUND.colorInt(this))
      .j(radius.toInt())
      .e()
}
