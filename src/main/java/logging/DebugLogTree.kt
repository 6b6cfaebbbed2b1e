package logging

import timber.log.Timber

/** Writes the app's log to Logcat, tagged with the caller's class where no tag is given. */
class DebugLogTree : Timber.DebugTree()
