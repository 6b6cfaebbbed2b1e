package app.platform

import android.content.Context
import android.text.format.DateUtils
import java.time.Instant
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/** A date as the archive's articles show it: how long ago. */
object DateFormatter {
    fun format(date: DateTime, context: Context): String = date.toDateTime(DateTimeZone.UTC).toString().formatDate(context)
}

/** An ISO-8601 time as the lists show it: how long ago ("5 minutes ago"), or "" when there is none. */
fun String?.formatDate(context: Context): String {
    val time = this?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return ""
    return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
}
