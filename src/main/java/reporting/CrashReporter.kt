package reporting

import android.app.Application
import io.sentry.Sentry

/**
 * Reports a crash to Sentry (when SentryConfig has started it) before the previous handler ends the
 * process.
 */
object CrashReporter {
    fun initialize(application: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (Sentry.isEnabled()) Sentry.captureException(error)
            previous?.uncaughtException(thread, error)
        }
    }
}
