/*
 * Once, after this view's next layout, sets a pivot, shifts the view by fractions of its measured
 * width and rotates it 45 degrees. The listener removes itself first, so later layouts leave the
 * view alone.
 */
package paywall

import android.view.View

fun View.rotateOnLayout() {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            v.removeOnLayoutChangeListener(this)
            v.pivotX = 1f
            v.pivotY = 0.5f
            // Integer division: a width of 64 moves x by 32 - 2 = 30 and y by 8 + 2 = 10 pixels.
            v.x += v.measuredWidth / 2 - v.measuredWidth / 32
            v.y -= v.measuredWidth / 8 + v.measuredWidth / 32
            v.rotation = 45f
        }
    })
}
