package model

import java.time.Period

/**
 * Orders billing periods by their length (a year as twelve months, a month as thirty days),
 * shortest first when [ascending].
 */
class PeriodComparator(private val ascending: Boolean) : Comparator<Period> {
    override fun compare(first: Period, second: Period): Int {
        val order = compareValues(first.approximateDays(), second.approximateDays())
        return if (ascending) order else -order
    }

    private fun Period.approximateDays(): Long = toTotalMonths() * 30 + days
}
