/*
 * Turns an Event's instant into display text: day parts for a date badge, or a full date plus an
 * optional time line. Each public path picks the zone the same way. With no event time zone it
 * uses GMT, for a local event it uses the device's current zone, and otherwise it uses the zone
 * already on event.at. Joda formatters then run through formatTime. getZoneLabel and
 * resolveZoneName replace zone names that contain digits with readable ones, and the detailed path
 * can build a two-line styled comparison of event and local time.
 */
package app.events

import android.app.Application
import android.content.res.Resources
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import app.ui.ThemeColor
import app.event.model.Event
import app.event.model.EventTimeZone
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import uk.co.valroro.lippert.R
import java.util.TimeZone

class EventTimeFactory(private val application: Application,
                       private val timeNow: Clock) {

    /**
     * Day of week, day number and month are all printed from one adjusted DateTime, so they always
     * describe the same calendar day.
     */
    fun formatDate(event: Event): EventDateParts {
        val eventTime = when {
            event.timeZone == null -> event.at.withZone(gmtZone)
            event.isLocal -> event.at.withZone(timeNow.get().zone)
            else -> event.at
        }

        val dayNumber = formatTime(eventTime, dayOfMonthFormatter)
        val dayOfWeek = formatTime(eventTime, dayOfWeekFormatter)
        val month = formatTime(eventTime, monthFormatter)
        return EventDateParts(dayOfWeek, dayNumber, month)
    }

    /**
     * Unlike getEventTimesSimple, a non-local event with a time zone may also show the viewer's
     * local time here.
     */
    fun getEventTimes(event: Event): EventDateTime {
        return when {
            event.timeZone == null -> buildGmtTime(event)
            event.isLocal -> buildLocalTime(event)
            else -> buildDetailedTime(event, event.timeZone)
        }
    }

    fun getEventTimesSimple(event: Event): EventDateTime {
        return when {
            event.timeZone == null -> buildGmtTime(event)
            event.isLocal -> buildLocalTime(event)
            else -> buildSimpleTime(event, event.timeZone)
        }
    }

    private fun buildLocalTime(event: Event): EventDateTime {
        val localZone = timeNow.get().zone
        val eventTimeLocal = event.at.withZone(localZone)

        val date = formatTime(eventTimeLocal, fullDateFormatter)
        val time = if (event.showTimeZone) formatWithZone(eventTimeLocal, timeFormatter) else null
        return EventDateTime(date, time)
    }


    /**
     * The time is printed in event.at's own zone without conversion; timeZone only supplies the
     * fallback label when the zone name contains digits.
     */
    private fun buildSimpleTime(event: Event, timeZone: EventTimeZone): EventDateTime {
        val eventTime = event.at

        val date = formatTime(eventTime, fullDateFormatter)
        val time = if (event.showTimeZone) {
            formatWithZoneOrLabel(event.at, timeFormatter, timeZone)
        } else {
            null
        }
        return EventDateTime(date, time)
    }


    private fun buildGmtTime(event: Event): EventDateTime {
        val eventTime = event.at.withZone(gmtZone)

        val date = formatTime(eventTime, fullDateFormatter)
        val time = if (event.showTimeZone) {
            // The name key is taken for the current moment rather than the event's instant, then
            // placed in parentheses after the time.
            val zone = gmtZone.getNameKey(DateTimeUtils.currentTimeMillis())
            val timeStr = formatTime(event.at.withZone(gmtZone), timeFormatter)
            "$timeStr ($zone)"
        } else {
            null
        }
        return EventDateTime(date, time)
    }

    companion object {
        private val dayOfWeekFormatter = DateTimeFormat.forPattern("EEEE")
        private val monthFormatter = DateTimeFormat.forPattern("MMM")
        private val dayOfMonthFormatter = DateTimeFormat.forPattern("d")
        private val fullDateFormatter = DateTimeFormat.forPattern("EEE dd MMM yyyy")

        /**
         * Both zones are looked up once by ID; utcZone is only used so resolveZoneName can
         * recognise UTC and show the GMT name instead.
         */
        private val gmtZone = DateTimeZone.forID(TimeZone.getTimeZone("GMT").id)
        private val utcZone = DateTimeZone.forID(TimeZone.getTimeZone("UTC").id)
        private val timeFormatter = DateTimeFormat.forPattern("h:mm a")
        private val zoneNameFormatter = DateTimeFormat.forPattern("z")
        private val zoneIdFormatter = DateTimeFormat.forPattern("ZZZ")

        private val digitRegex = Regex("[0-9]")
    }




    /**
     * When the viewer's zone differs from the event's, the time becomes two styled lines: the
     * event time in its own zone, then local time. Example: an event at 23:00 whose local
     * equivalent is 01:00 the next day has different day-of-month values, so the local line is
     * prefixed with the full local date.
     */
    private fun buildDetailedTime(event: Event, timeZone: EventTimeZone): EventDateTime {
        val eventTime = event.at
        val date = formatTime(eventTime, fullDateFormatter)

        val localTimeZone = timeNow.get().zone

        val eventTimeLocal = event.at.withZone(localTimeZone)
        val eventTimeZone = DateTimeZone.forID(timeZone.id)

        val eventTimeDisplay = formatWithZoneOrLabel(event.at, timeFormatter, timeZone)

        val time = if (event.showTimeZone) {
            // When showTimeZone is false the time stays null for every builder; only the date is
            // always filled.
            if (localTimeZone != eventTimeZone) {
                val eventDate = formatTime(eventTimeLocal, fullDateFormatter)
                val localTime = formatWithZone(eventTimeLocal, timeFormatter)
                if (eventTimeLocal.dayOfMonth().get() == event.at.dayOfMonth().get())
                    buildStyledText(application.getString(R.string.event_time_zone, eventTimeDisplay), application.getString(R.string.your_local_time_zone, localTime))
                else
                    buildStyledText(application.getString(R.string.event_time_zone, eventTimeDisplay), application.getString(R.string.your_local_time_zone, "$eventDate, $localTime"))
            } else {
                // Local and event timezones are the same. Show the timeZone.
                eventTimeDisplay
            }
        } else {
            null
        }
        return EventDateTime(date, time)
    }



    /**
     * Maps any ID Joda resolves to UTC onto GMT's short name. If forID throws
     * IllegalArgumentException for an unknown name, that exception is caught and the name is
     * returned unchanged.
     */
    fun resolveZoneName(zoneName: String): String {
        var name = zoneName
        try {
            // Convert UTC to GMT.
            if (DateTimeZone.forID(zoneName) == utcZone) {
                name = gmtZone.getShortName(DateTimeUtils.currentTimeMillis())
            }
        } catch (e: IllegalArgumentException) {
            // Ignore.
        }

        return name
    }

    private fun formatWithZone(time: DateTime, formatter: DateTimeFormatter): String {
        val zoneName = resolveZoneName(getZoneLabel(time))
        return "${formatTime(time, formatter)} ($zoneName)"
    }

    private fun formatWithZoneOrLabel(time: DateTime, formatter: DateTimeFormatter, zoneLabel: EventTimeZone): String {
        val zoneName = resolveZoneName(getZoneLabel(time))
        // If the name still contains a digit after both resolution steps, the event time zone's
        // label is shown instead.
        val zoneDisplay = if (digitRegex.containsMatchIn(zoneName)) zoneLabel.label else zoneName
        return "${formatTime(time, formatter)} ($zoneDisplay)"
    }

    /**
     * Builds two lines: the event time in POST_TEXT colour at 16sp, a newline, then the local time
     * in POST_DETAIL colour at 14sp.
     */
    private fun buildStyledText(eventTime: String, localTime: String): SpannableStringBuilder {
        val sb = SpannableStringBuilder()
        val sizeSpanLarge = AbsoluteSizeSpan(spToPx(16).toInt())

        var start = sb.length
        // Kotlin evaluates arguments left to right, so sb.length is read before append runs. The
        // colour span therefore covers exactly eventTime, and start holds the same offset for the
        // size span.
        sb.setSpan(ForegroundColorSpan(ThemeColor.POST_TEXT.colorInt(application)), sb.length, (sb.append(eventTime)).length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        sb.setSpan(sizeSpanLarge, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        sb.append("\n")

        val sizeSpanSmall = AbsoluteSizeSpan(spToPx(14).toInt())

        start = sb.length
        sb.setSpan(ForegroundColorSpan(ThemeColor.POST_DETAIL.colorInt(application)), sb.length, (sb.append(localTime)).length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        sb.setSpan(sizeSpanSmall, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        return sb
    }

    private fun spToPx(sp: Int): Float {
        // Uses the system display metrics, so a scaledDensity of 2.0 turns 16sp into 32px; the
        // caller truncates the result with toInt.
        return sp * Resources.getSystem().displayMetrics.scaledDensity
    }

    private fun formatTime(time: DateTime, formatter: DateTimeFormatter): String {
        val sb = StringBuilder()
        formatter.printTo(sb, time)
        return sb.toString()
    }

    private fun getZoneLabel(time: DateTime): String {
        // Starts from the short zone name. Only when it contains a digit does it retry with the
        // zone ID pattern and then that zone's name key, keeping the ID if the key is blank,
        // contains digits, or the ID is unknown.
        var zoneName = formatTime(time, zoneNameFormatter)
        if (digitRegex.containsMatchIn(zoneName)) {
            // Attempt to resolve the ID.
            zoneName = formatTime(time, zoneIdFormatter)
            try {
                val millis = DateTimeUtils.currentTimeMillis()
                val name = DateTimeZone.forID(zoneName).getNameKey(millis)
                if (name != null && !name.isBlank() && !digitRegex.containsMatchIn(name)) {
                    zoneName = name
                }
            } catch (e: IllegalArgumentException) {
                // Ignore.
            }
        }
        return zoneName
    }


}
