// Stand-in for the DrawableBuilder of drawabletoolbox, which no registry here serves: the members
// that the app calls, building a GradientDrawable.
package top.defaults.drawabletoolbox

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

class DrawableBuilder {
    private var shape = GradientDrawable.RECTANGLE
    private var solidColor: Int? = null
    private var cornerRadius = 0

    fun rectangle() = apply { shape = GradientDrawable.RECTANGLE }

    fun solidColor(color: Int) = apply { solidColor = color }

    fun cornerRadius(radius: Int) = apply { cornerRadius = radius }

    fun build(): Drawable = GradientDrawable().also { drawable ->
        drawable.shape = shape
        solidColor?.let(drawable::setColor)
        drawable.cornerRadius = cornerRadius.toFloat()
    }
}
