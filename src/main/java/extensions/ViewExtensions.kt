package extensions

import android.os.SystemClock
import android.view.View
import android.widget.TextView

/** Shows the text in [color]. */
fun TextView.applyTextColor(color: Int) = setTextColor(color)

fun android.widget.ImageView.setDrawable(drawable: android.graphics.drawable.Drawable?) = setImageDrawable(drawable)

/** A switch's changes, as whether it is on. */
fun android.widget.CompoundButton.addListener(listener: (Boolean) -> Unit) = setOnCheckedChangeListener { _, isChecked -> listener(isChecked) }

/** Runs [action] on a tap, once for taps that come within half a second of each other. */
fun View.debounceClicks(action: () -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= 500) {
            last = now
            action()
        }
    }
}
