/*
 * Small view helpers: one hides the soft keyboard using the view's window token, and one paints
 * the text cursor as a solid drawable.
 */
package ui

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun View.hideKeyboard() {
    context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
}

/** Colours the text cursor (Android 10 and up; older versions keep the theme's). */
fun EditText.setCursorTint(color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        textCursorDrawable = GradientDrawable().apply {
            setColor(color)
            // The cursor is 2dp wide in pixels, for example 6 pixels at density 3.
            setSize((2 * resources.displayMetrics.density).toInt(), 0)
        }
    }
}
