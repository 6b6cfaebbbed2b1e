package logging

import timber.log.Timber

/** Debug messages, kept by the debug tree in debug builds. */
object DebugLog {
    fun log(tag: String, message: String) = Timber.tag(tag).d(message)
}
