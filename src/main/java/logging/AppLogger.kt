package logging

import timber.log.Timber

/**
 * The app's log: each line goes to every planted tree.
 */
object AppLogger {
    fun addTree(tree: Timber.Tree) = Timber.plant(tree)

    fun log(tag: String, message: String?) = Timber.tag(tag).i(message)

    fun info(tag: String, message: String?) = Timber.tag(tag).i(message)

    fun debug(tag: String, message: String?) = Timber.tag(tag).d(message)

    fun verbose(tag: String, message: String?) = Timber.tag(tag).v(message)

    fun warn(tag: String, message: String?) = Timber.tag(tag).w(message)

    /** A step worth keeping in crash reports' trail ([breadcrumb]) as well as in the log. */
    fun trace(tag: String, message: String?, breadcrumb: Boolean = false) {
        Timber.tag(tag).d(message)
        if (breadcrumb) io.sentry.Sentry.addBreadcrumb("$tag: $message")
    }

    fun trace(message: String?, breadcrumb: Boolean = false) = trace("trace", message, breadcrumb)

    fun error(tag: String, message: String?, error: Throwable? = null) = Timber.tag(tag).e(error, message)

    fun logError(tag: String, error: Throwable? = null, message: String? = null) = Timber.tag(tag).e(error, message)

    /** A failure of [source]'s work, with what it was doing. */
    fun logError(source: kotlin.reflect.KClass<*>, error: Throwable, message: String) = logging.logError(source, error, message)
}

/** The composer's name for [logError]. */
fun logException(source: kotlin.reflect.KClass<*>, error: Throwable, message: String) = logError(source, error, message)

/** Logs an error under the name of the class where it happened. */
fun logError(source: kotlin.reflect.KClass<*>, error: Throwable, message: String) =
    Timber.tag(source.java.simpleName).e(error, message)
