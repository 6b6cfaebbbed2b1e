package base

import android.app.Activity
import android.util.Log
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import timber.log.Timber

/** Leaves the app's warnings and errors as breadcrumbs of the crash reports, and reports errors. */
object BugSnagTree : Timber.Tree() {

    /** Planted once, by the first home screen that opens. */
    fun attach(activity: Activity) {
        if (Timber.forest().none { it === this }) Timber.plant(this)
    }

    override fun isLoggable(tag: String?, priority: Int) = priority >= Log.WARN

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Sentry.addBreadcrumb(Breadcrumb(message).apply {
            category = tag
            level = if (priority >= Log.ERROR) SentryLevel.ERROR else SentryLevel.WARNING
        })
        if (priority >= Log.ERROR && t != null) Sentry.captureException(t)
    }
}
