package paywall

import android.util.Log

/**
 * Logs a failure of the delayed dismiss in [PurchaseProgressDialog].
 */
internal val dismissFailureLogger = { e: Throwable ->
    Log.e("PurchaseProgressDialog", "Failed to dismiss dialog after 200 millis", e)
    Unit
}
