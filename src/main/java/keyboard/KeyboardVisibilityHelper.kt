package keyboard

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells whether the soft keyboard covers part of the window that [view] is in: it does when the
 * visible part of the window is shorter than the view's root by more than a quarter.
 */
class KeyboardVisibilityHelper(private val view: View) {
    private var visible = false
    private var listener: ((VisibilityEvent) -> Unit)? = null
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val shown = isKeyboardVisible()
        if (shown != visible) {
            visible = shown
            listener?.invoke(VisibilityEvent(shown))
        }
    }

    private var started = false

    /** Follows the keyboard's showing and hiding from now on. */
    fun start() {
        if (started) return
        started = true
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun setOnVisibilityChanged(listener: (VisibilityEvent) -> Unit) {
        this.listener = listener
        start()
    }

    /** Stops following the keyboard. */
    fun stop() {
        if (!started) return
        started = false
        view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    /** How much of the window the keyboard covers, in pixels (0 when it is hidden). */
    fun keyboardHeight(): Int {
        if (!isKeyboardVisible()) return 0
        val root = view.rootView
        val visibleFrame = Rect().also { root.getWindowVisibleDisplayFrame(it) }
        return root.height - visibleFrame.height()
    }

    /** The keyboard showed or hid. */
    class VisibilityEvent(val isVisible: Boolean)

    fun isKeyboardVisible(): Boolean {
        val root = view.rootView
        val visibleFrame = Rect().also { root.getWindowVisibleDisplayFrame(it) }
        return root.height > 0 && root.height - visibleFrame.height() > root.height / 4
    }
}
