package app.platform

import java.util.Locale

object CountFormatter {
    /** A count as the buttons show it: 999, then 1.2K, 12K, then 1.2M. */
    fun format(count: Int, locale: Locale = Locale.getDefault()): String = when {
        count < 1_000 -> count.toString()
        count < 10_000 -> shortened(count / 1_000.0, "K", locale)
        count < 1_000_000 -> "${count / 1_000}K"
        else -> shortened(count / 1_000_000.0, "M", locale)
    }

    /** One decimal, left out where it is 0: 1.2K, 3K. */
    private fun shortened(value: Double, unit: String, locale: Locale): String =
        if (Math.round(value * 10) % 10 == 0L) "${Math.round(value)}$unit" else String.format(locale, "%.1f%s", value, unit)
}
