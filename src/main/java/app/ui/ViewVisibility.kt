package app.ui

import android.view.View

/** Shows the view, or takes it out of the layout. */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** Takes the view out of the layout, or shows it. */
fun View.setHidden(hidden: Boolean) = setVisible(!hidden)
