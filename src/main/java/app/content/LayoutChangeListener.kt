package app.content

import android.view.View

/** Keeps a row's premium ribbon above the card's picture each time the row is laid out. */
class LayoutChangeListener(private val ribbon: View) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) =
        ribbon.bringToFront()
}
