/*
 * Shows a standby confirmation dialog for a live stream and reports the user's choice. The content
 * view holds the message and a do-not-ask-again checkbox; the action handler is set while the
 * content is built and passes the box's state to onStandby.
 */
package app.livestream

import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import app.ext.setLightSystemBars
import uk.co.valroro.lippert.R
import common.resources.bindDialogListeners
import common.resources.showDialogWithArgs

fun FragmentActivity.showStandbyDialog(
    message: CharSequence,
    dontAskAgain: Boolean,
    onStandby: (dontAskAgain: Boolean) -> Unit
) = showDialogWithArgs(DIALOG_ID) {
    setTitle(getString(R.string.standby_title))
    setActionText(getString(R.string.standby))
    setCancelText(getString(R.string.cancel_button))
    onContent = { parent ->
        val root = LayoutInflater.from(parent.context).inflate(R.layout.dialog_disciple_standby, parent, false)
        root.findViewById<TextView>(R.id.message).setText(message)
        val checkBox = root.findViewById<CheckBox>(R.id.checkbox)
        if(dontAskAgain) {
            // When dontAskAgain is already true the box is hidden but checked, so onStandby
            // receives true.
            checkBox.isGone = true
            checkBox.isChecked = true
        } else {
            checkBox.isVisible = true
        }

        onAction = {
            setLightSystemBars(true)
            onStandby(checkBox.isChecked)
        }
        parent.addView(root)
    }
    bindDialogListeners(this, this@showStandbyDialog)
}

/**
 * Identifies this dialog to showDialogWithArgs.
 */
private const val DIALOG_ID = "STANDBY_LIVE_STREAM"
