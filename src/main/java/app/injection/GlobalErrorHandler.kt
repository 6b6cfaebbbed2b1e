package app.injection

import android.util.Log

/**
 * Handles the errors that Rx could not deliver. Network and interruption errors of streams that were
 * already disposed are only logged; a programming error goes to the thread's uncaught-exception
 * handler, as it would without Rx.
 */
object GlobalErrorHandler : (Throwable) -> Unit {
    private const val TAG = "GlobalErrorHandler"

    override fun invoke(error: Throwable) {
        val cause = if (error is io.reactivex.rxjava3.exceptions.UndeliverableException ||
            error is io.reactivex.exceptions.UndeliverableException) error.cause ?: error else error
        if (cause is NullPointerException || cause is IllegalArgumentException || cause is IllegalStateException) {
            Thread.currentThread().let { it.uncaughtExceptionHandler?.uncaughtException(it, cause) }
        } else {
            Log.w(TAG, "Undeliverable error", cause)
        }
    }
}
