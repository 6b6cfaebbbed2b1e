/*
 * Draws a placeholder shape filled with a moving two-colour gradient and redraws itself about
 * every 16 ms. The constructor takes colours and shape from theme defaults, and styled attributes
 * can override them. On each frame, onDraw turns wall-clock time into a progress fraction, builds
 * a new gradient from it and fills the chosen shape. The animation clock lives in the companion
 * object, so all instances share one phase.
 */
package uk.co.valroro.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import mentions.DensityUtils
import res.MessageInputStyleable
import shimmer.ShimmerShape
import theme.ThemeColors
import kotlin.math.min

class ShimmerView(context: Context, attrs: AttributeSet?): View(context, attrs) {
    companion object {
        /**
         * Shared by every ShimmerView; onDraw resets it once more than animationDuration ms have
         * passed.
         */
        private var lastFrameTime = System.currentTimeMillis()
        private var animationDuration = 1000f

        /**
         * Indexed by the 1-based shape attribute minus one: 1 is CIRCLE, 2 is OVAL, 3 is
         * ROUND_RECT.
         */
        val shapes = listOf(
            ShimmerShape.CIRCLE,
            ShimmerShape.OVAL,
            ShimmerShape.ROUND_RECT
        )
    }
    var color1 = 0
    var color2 = 0
    var shimmerShape = ShimmerShape.OVAL

    val p = Paint()

    init {
        initAttributes(context, attrs)
    }

    /**
     * A value starting with # or @ is read as a colour or colour resource; any other value is
     * parsed with toInt as an id for ThemeColors.colorForId.
     */
    private fun TypedArray.readColorAttribute(index: Int, defaultColor: Int): Int {
        var value = defaultColor

        if (hasValue(index)) {
            val valueString = getString(index)!!
            value = if (valueString.startsWith("#") || valueString.startsWith("@"))
                getColorStateList(index)!!.defaultColor
            else ThemeColors.forView(this@ShimmerView).colorForId(valueString.toInt())
        }

        return value
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val themeColors = ThemeColors.forView(this)
        color1 = themeColors.color("wall_text")
        color2 = themeColors.color("wall_background")
        ThemeColors.withStyledAttributes(context, attrs, MessageInputStyleable.ShimmerView) {
            color1 = it.readColorAttribute(0, color1)
            color2 = it.readColorAttribute(1, color2)
            // The shape attribute is 1-based
            if (it.hasValue(2)) {
                shimmerShape = shapes[it.getInt(2, 1) - 1]
            }
        }
        // Adjust the first gradient colour
        color1 = ThemeColors.adjustColor(color1, 0.1f)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        val currentTime = System.currentTimeMillis()
        val elapsed = (currentTime - lastFrameTime).toFloat()

        // Example: an elapsed time of 1250 resets the clock, yet this frame still uses 1250 % 1000
        // / 1000 = 0.25.
        if (elapsed > animationDuration) {
            lastFrameTime = currentTime
        }

        var progress = elapsed % animationDuration / animationDuration

        if (progress > 1f) {
            progress = 0f
        }

        // The gradient always spans three widths and slides left as progress grows: with width
        // 100, progress 0 runs from 0 to 300 and progress 0.5 runs from -100 to 200.
        val linearGradient = LinearGradient(
            -progress * 2 * width,
            0.5f * height,
            (3 - progress * 2) * width,
            0.5f * height,
            intArrayOf(
                color1,
                color2,
                color1,
                color2
            ),
            floatArrayOf(0.0f, 0.33f, 0.66f, 1.0f),
            Shader.TileMode.CLAMP
        )

        p.isDither = true
        p.shader = linearGradient

        when(shimmerShape) {
            ShimmerShape.CIRCLE -> {
                val radius = min(width, height) / 2f
                canvas.drawCircle(width / 2f, height / 2f, radius, p)
            }
            ShimmerShape.OVAL -> {
                canvas.drawRoundRect(
                    0f,
                    0f,
                    width.toFloat(),
                    height.toFloat(),
                    height / 2f,
                    height / 2f,
                    p
                )
            }
            ShimmerShape.ROUND_RECT -> {
                val radius = DensityUtils.dpToPx(this, 5).toFloat()

                canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, p)
            }
            else -> Unit
        }

        // Schedules the next frame, which keeps the animation running for as long as the view
        // keeps drawing.
        postDelayed(this::invalidate, 16)
    }
}
