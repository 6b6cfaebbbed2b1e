package styling

import android.view.View
import android.widget.TextView
import theme.TextStyle

/** The view's background in [color] (a comment row picked out or not). */
fun View.applyFilter(color: Int) = setBackgroundColor(color)

/** The text in the style's colour. */
fun TextView.applyStyle(style: TextStyle) = setTextColor(style.color)
