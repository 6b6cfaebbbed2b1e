package app.dialogs

import android.app.Activity
import android.content.DialogInterface
import common.resources.showDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import uk.co.valroro.lippert.R

object DialogHelper {
    /** Asks the member to confirm: [positiveClickListener] runs on the positive button, nothing on the negative. */
    fun showConfirmDialog(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String,
        negativeText: String,
        positiveClickListener: DialogInterface.OnClickListener
    ) {
        activity.showDialog(title, message, positiveText, negativeText) { dialog, which -> positiveClickListener.onClick(dialog, which) }
    }

    /** The comment composer's form of [showConfirmDialog]. */
    fun showConfirmDialog(
        context: Activity,
        title: String,
        message: String,
        positiveButton: String,
        negativeButton: String,
        onConfirmListener: (DialogInterface, Int) -> Unit
    ) = showConfirmDialog(context, title, message, positiveButton, negativeButton, DialogInterface.OnClickListener(onConfirmListener))

    /** A message with one button that runs [listener] ([negative]: a second button that only closes it). */
    fun showDialog(context: android.content.Context, title: String, message: String, positive: String, negative: String?, listener: DialogInterface.OnClickListener) {
        context.showDialog(title, message, positive, negative) { dialog, which -> listener.onClick(dialog, which) }
    }

    /**
     * Asks the member why they report something: their words, and whether to hide it from them
     * too. Sending hands both to [onReport]; nothing happens on cancel.
     */
    fun showReportDialog(activity: Activity, title: String, message: String, hint: String, onReport: (String, Boolean) -> Unit) {
        val reason = EditText(activity).apply { this.hint = hint }
        val hide = CheckBox(activity).apply { setText(R.string.report_hide) }
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, 0, padding, 0)
            addView(reason)
            addView(hide)
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setView(form)
            .setPositiveButton(R.string.report_send) { _, _ -> onReport(reason.text.toString(), hide.isChecked) }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }
}
