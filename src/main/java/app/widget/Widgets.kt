package app.widget

import android.view.View
import android.widget.TextView

object ImageHelper {
    /** Sets the typeface style (bold, italic) of the text. */
    fun setStyle(view: TextView, style: Int) = view.setTypeface(view.typeface, style)
}

object TextViewStyler {
    /** Keeps the text on one line, or lets it wrap. */
    fun setFlag(view: TextView, singleLine: Boolean) = view.setSingleLine(singleLine)

    fun applyTextColor(view: TextView, color: Int) = view.setTextColor(color)

    /** Lets the text wrap over several lines, or keeps it on one. */
    fun setMultiLine(view: TextView, multiLine: Boolean) = view.setSingleLine(!multiLine)
}

object ViewClickBinder {
    fun onFocusChanged(view: View, listener: (View, Boolean) -> Unit) = view.setOnFocusChangeListener(listener)
}
