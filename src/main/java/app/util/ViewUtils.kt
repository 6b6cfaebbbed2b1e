package app.util

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.FragmentActivity

object ViewUtils {
    fun hideKeyboard(view: View) {
        view.context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** The activity that the context belongs to, if any. */
    fun findActivity(context: Context): FragmentActivity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is FragmentActivity) return current
            current = current.baseContext
        }
        return null
    }

    /** Tints the field's underline. */
    fun setTint(editText: EditText, color: Int) {
        editText.backgroundTintList = ColorStateList.valueOf(color)
    }

    /** A highlighted title shows bold. */
    fun applyHighlight(view: android.widget.TextView, highlighted: Boolean) =
        view.setTypeface(null, if (highlighted) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)

    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setHidden(view: View, hidden: Boolean) = setVisible(view, !hidden)

    // The comment composer's names.

    fun hideKeyboard(fragment: androidx.fragment.app.Fragment) {
        fragment.view?.let(::hideKeyboard)
    }

    fun showKeyboard(view: View) {
        view.requestFocus()
        view.context.getSystemService(InputMethodManager::class.java)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun setGone(view: View, gone: Boolean) = setVisible(view, !gone)

    fun show(view: View) = setVisible(view, true)

    fun hide(view: View) = setVisible(view, false)

    /** A view that cannot be used, shown faded. */
    fun setDisabled(view: View, disabled: Boolean) = setEnabled(view, !disabled)

    fun setEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.4f
    }

    /** The fragment whose view holds [view], if any. */
    fun findFragment(view: View): androidx.fragment.app.Fragment? = runCatching { androidx.fragment.app.FragmentManager.findFragment<androidx.fragment.app.Fragment>(view) }.getOrNull()

    /** The activity that the view is shown in, if any. */
    fun findFragmentActivity(view: View): FragmentActivity? = findActivity(view.context)

    /** The layout inflated for a row of [parent], not yet added to it. */
    fun inflate(parent: android.view.ViewGroup, layout: Int): View =
        android.view.LayoutInflater.from(parent.context).inflate(layout, parent, false)
}
