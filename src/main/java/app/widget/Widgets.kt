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
}

object ViewClickBinder {
    fun onFocusChanged(view: View, listener: (View, Boolean) -> Unit) = view.setOnFocusChangeListener(listener)
}
