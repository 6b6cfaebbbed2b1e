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

    fun error(tag: String, message: String?) = Timber.tag(tag).e(message)

    fun logError(tag: String, error: Throwable? = null, message: String? = null) = Timber.tag(tag).e(error, message)
}
