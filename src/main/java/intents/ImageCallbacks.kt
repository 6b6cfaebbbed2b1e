package intents

import android.content.Intent
import android.net.Uri

/** Intents that hand a message to another app. */
object ImageCallbacks {
    /** An e-mail to the address, for the e-mail apps only; a blank cc adds no copy. */
    fun emailIntent(address: String, subject: String, body: String, cc: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
            .apply { if (cc.isNotBlank()) putExtra(Intent.EXTRA_CC, arrayOf(cc)) }
}
