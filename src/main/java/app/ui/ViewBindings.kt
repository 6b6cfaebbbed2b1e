/*
 * Extension shortcuts that set a text view's colour and a toggle's change listener.
 */
package app.ui

import android.widget.CompoundButton
import android.widget.TextView

fun TextView.applyTextColor(color: Int) = setTextColor(color)

fun CompoundButton.bindCheckedChange(listener: (CompoundButton, Boolean) -> Unit) = setOnCheckedChangeListener(listener)
