/*
 * Shorthands: a TextView's active state goes to TextViewStyler, and a view's taps go to a lambda.
 */
package widgets

import android.view.View
import android.widget.TextView
import app.widget.TextViewStyler

fun TextView.setActive(active: Boolean) = TextViewStyler.setActive(this, active)

fun View.onClick(action: (View) -> Unit) = setOnClickListener(action)
