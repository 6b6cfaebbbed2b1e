package app.duration

import formatting.toDisplayText

/** A length in seconds as the archive's rows show it (m:ss). */
class DurationFormatter {
    fun format(seconds: Int): String = seconds.toDisplayText()
}
