// Stand-in for the DrawableBuilder of drawabletoolbox, which no registry here serves: the members
// that the app calls, building a GradientDrawable.
package top.defaults.drawabletoolbox

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable

class DrawableBuilder {
    private var shape = GradientDrawable.RECTANGLE
    private var solidColor: Int? = null
    private var strokeColor: Int? = null
    private var strokeWidth = 0
    // top-left, top-right, bottom-right, bottom-left
    private val radii = IntArray(4)
    private var inset = 0

    fun rectangle() = apply { shape = GradientDrawable.RECTANGLE }

    fun oval() = apply { shape = GradientDrawable.OVAL }

    fun solidColor(color: Int) = apply { solidColor = color }

    /** A border of one pixel. */
    fun hairlineBordered() = apply { strokeWidth = 1 }

    fun strokeColor(color: Int) = apply { strokeColor = color }

    fun cornerRadius(radius: Int) = apply { radii.fill(radius) }

    fun topLeftRadius(radius: Int) = apply { radii[0] = radius }

    fun topRightRadius(radius: Int) = apply { radii[1] = radius }

    fun bottomRightRadius(radius: Int) = apply { radii[2] = radius }

    fun bottomLeftRadius(radius: Int) = apply { radii[3] = radius }

    /** Space of [inset] pixels around the shape, on every side. */
    fun inset(inset: Int) = apply { this.inset = inset }

    fun build(): Drawable = GradientDrawable().also { drawable ->
        drawable.shape = shape
        solidColor?.let(drawable::setColor)
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor ?: 0)
        drawable.cornerRadii = radii.flatMap { listOf(it.toFloat(), it.toFloat()) }.toFloatArray()
    }.let { if (inset > 0) InsetDrawable(it, inset) else it }
}
