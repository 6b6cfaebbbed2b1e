package visibility

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/** Shows the view when [visible], else takes it out of the layout. */
fun View.visible(visible: Boolean) = if (visible) show() else hide()
