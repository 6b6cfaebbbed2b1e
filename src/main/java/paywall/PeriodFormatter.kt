/*
 * Turns a Period into a plural phrase from the app resources, in full or compact wording, using
 * only the largest unit present: years, then months, then weeks when the days divide evenly by
 * seven, else days. Both methods follow the same order and differ only in which plural resources
 * they read.
 */
package paywall

import android.app.Application
import android.content.Context
import java.time.DayOfWeek
import java.time.Period
import resources.R

class PeriodFormatter constructor(private val context: Context) {

    /**
     * Accepts an Application and uses it as the Context.
     */
    constructor(application: Application) : this(application as Context)

    fun formatPeriod(period: Period): CharSequence {
        return with(context.resources) {
            when {
                // Lower units are dropped, so P1Y6M yields only the years phrase.
                period.years >= 1 -> getQuantityString(R.plurals.period_years, period.years, period.years)
                period.months >= 1 -> getQuantityString(R.plurals.period_months, period.months, period.months)
                else -> {
                    // DayOfWeek has seven values, so this is the length of a week.
                    val dayOfWeekCount = DayOfWeek.values().size
                    val dayCount = period.days / dayOfWeekCount
                    val remainderDays = period.days % dayOfWeekCount

                    when {
                        // 14 days gives 2 weeks, and 10 days leaves remainder 3, so the days
                        // phrase with 10 is used; 0 days also lands here as 0 weeks.
                        remainderDays == 0 -> getQuantityString(
                            R.plurals.period_weeks,
                            dayCount,
                            dayCount
                        )
                        else -> getQuantityString(
                            R.plurals.period_days,
                            period.days,
                            period.days
                        )
                    }
                }
            }
        }
    }

    /**
     * Same selection as formatPeriod, using the compact plurals.
     */
    fun formatPeriodCompact(period: Period): CharSequence {
        return with(context.resources) {
            when {
                period.years >= 1 -> getQuantityString(R.plurals.period_years_compact, period.years, period.years)
                period.months >= 1 -> getQuantityString(R.plurals.period_months_compact, period.months, period.months)
                else -> {
                    val dayOfWeekCount = DayOfWeek.values().size
                    val dayCount = period.days / dayOfWeekCount
                    val remainderDays = period.days % dayOfWeekCount

                    when {
                        remainderDays == 0 -> getQuantityString(
                            R.plurals.period_weeks_compact,
                            dayCount,
                            dayCount
                        )
                        else -> getQuantityString(
                            R.plurals.period_days_compact,
                            period.days,
                            period.days
                        )
                    }
                }
            }
        }
    }
}
