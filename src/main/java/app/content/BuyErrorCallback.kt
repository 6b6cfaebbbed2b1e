/*
 * Turns a BasicError into a function usable as fold's error branch, showing its message through
 * CommentErrorView on the dialog's activity.
 */
package app.content

import errors.CommentErrorView
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

class BuyErrorCallback(private val archiveBuyDialog: ArchiveBuyDialog): (BasicError) -> Unit {

    override fun invoke(error: BasicError) = showError(error)

    internal fun showError(error: BasicError) {
        CommentErrorView(archiveBuyDialog.activity).show(error.errorMessage)
    }
}
