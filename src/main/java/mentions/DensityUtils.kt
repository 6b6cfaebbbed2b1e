package mentions

import android.content.Context
import android.util.TypedValue
import android.view.View

object DensityUtils {
    /** [dp] density-independent pixels in the view's screen pixels. */
    fun dpToPx(view: View, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), view.resources.displayMetrics).toInt()

    fun dpToPx(context: Context, dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)

    /** Lets taps up to [extra] pixels around [child] reach it, through [parent]. */
    fun extendTouchArea(parent: View, child: View, extra: Int) = parent.post {
        val area = android.graphics.Rect().also(child::getHitRect)
        area.inset(-extra, -extra)
        parent.touchDelegate = android.view.TouchDelegate(area, child)
    }
}

fun Context.dpToPx(dp: Int): Float = DensityUtils.dpToPx(this, dp)

@JvmName("contextDpToPx")
fun dpToPx(context: Context, dp: Int): Float = DensityUtils.dpToPx(context, dp)

fun View.dpToPx(dp: Int): Float = DensityUtils.dpToPx(context, dp)
