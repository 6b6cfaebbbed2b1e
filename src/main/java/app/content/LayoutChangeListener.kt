package app.content

import android.view.View
import android.view.ViewGroup

/** Keeps a row's premium ribbon above the card's picture each time the row is laid out. */
class LayoutChangeListener(private val ribbon: View) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // moved only when something covers it, since the move lays the card out again
        val card = ribbon.parent as? ViewGroup ?: return
        if (card.indexOfChild(ribbon) != card.childCount - 1) ribbon.bringToFront()
    }
}
