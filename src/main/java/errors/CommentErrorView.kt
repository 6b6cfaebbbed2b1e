package errors

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import app.snackbar.makeRedSnackbar
import com.google.android.material.snackbar.Snackbar
import common.resources.findFragmentActivity
import uk.co.valroro.lippert.R

/**
 * Shows an error in a red bar at the bottom of the screen, with a button that closes it.
 */
class CommentErrorView(private val anchor: View) {

    /** A fragment's activity is null only once the fragment is detached, when no error is shown. */
    constructor(context: Context?) : this(
        (context as? Activity ?: requireNotNull(context).findFragmentActivity()).findViewById<View>(android.R.id.content)
    )

    private var text: String? = null
    private var count = 0

    /** The message that the bar shows when it is given none. */
    fun setText(text: String) {
        this.text = text
    }

    /** How many times the message stands: more than one is shown after it. */
    fun setCount(count: Int) {
        this.count = count
    }

    /** Without a message, the error is the bar's text, else the missing internet connection. */
    fun show(message: String? = null): Snackbar =
        makeRedSnackbar(anchor, (message ?: text ?: anchor.context.getString(R.string.no_internet_connection)) + if (count > 1) " ($count)" else "").apply {
            setAction(R.string.close_button) { dismiss() }
            shown = this
            show()
        }

    /** Whether a message of this bar is on the screen. */
    fun isShowing() = shown?.isShownOrQueued == true

    fun showError(error: Throwable) = show(error)

    fun showError(message: String) = show(message)

    /** The missing internet connection. */
    fun showNoConnection() = show(anchor.context.getString(R.string.no_internet_connection))

    /** A message that is no error, in the same bar. */
    fun showMessage(@StringRes message: Int) = show(anchor.context.getString(message))

    fun showMessage(message: String) = show(message)

    fun show(error: Throwable) = show(error.message ?: anchor.context.getString(R.string.error_generic))

    /** A message over [view] in the given colours, which [dismiss] takes away. */
    fun showSnackbar(view: View, message: String, backgroundColor: Int, textColor: Int): Snackbar =
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).setBackgroundTint(backgroundColor).setTextColor(textColor)
            .also { shown = it; it.show() }

    fun dismiss() {
        shown?.dismiss()
        shown = null
    }

    private companion object {
        /** The message that showSnackbar showed last, whichever helper showed it. */
        var shown: Snackbar? = null
    }
}
