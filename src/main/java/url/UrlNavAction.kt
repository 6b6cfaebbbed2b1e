package url

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import javax.inject.Inject

/**
 * Opens a web address in the app that handles it, and tells how that went.
 */
class UrlNavAction @Inject constructor(private val activity: Activity) {

    enum class Outcome { OK, MISSING_URL, INVALID_URL, NO_BROWSER }

    /** The archive's name for [navigate]. */
    fun resolve(url: String?): Outcome = navigate(url)

    fun navigate(url: String?): Outcome {
        if (url.isNullOrBlank()) return Outcome.MISSING_URL
        val uri = Uri.parse(url.trim())
        if (uri.scheme.isNullOrEmpty() || uri.host.isNullOrEmpty()) return Outcome.INVALID_URL
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            Outcome.OK
        } catch (e: ActivityNotFoundException) {
            Outcome.NO_BROWSER
        }
    }
}
