package url

import android.app.Activity
import errors.CommentErrorView
import uk.co.valroro.lippert.R

/**
 * Shows an error message for an unsuccessful [UrlNavAction.Outcome].
 *
 * Returns `true` when a message was shown, `false` for [UrlNavAction.Outcome.OK].
 */
internal fun UrlNavAction.Outcome.showOpenResult(activity: Activity): Boolean {
    // No else branch, so a new Outcome constant must be mapped here before this compiles.
    val stringResId = when (this) {
        UrlNavAction.Outcome.MISSING_URL -> R.string.missing_url
        UrlNavAction.Outcome.INVALID_URL -> R.string.invalid_url
        UrlNavAction.Outcome.NO_BROWSER -> R.string.no_app
        // OK shows nothing, so only failures reach the error view.
        UrlNavAction.Outcome.OK -> return false
    }
    CommentErrorView(activity).show(activity.getString(stringResId))
    return true
}

/** The form in which the button and archive screens call [showOpenResult]. */
object LinkOpenFeedback {
    fun showOpenResult(outcome: UrlNavAction.Outcome, activity: Activity): Boolean = outcome.showOpenResult(activity)
}
