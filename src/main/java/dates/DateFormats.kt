package dates

import android.content.Context
import android.text.format.DateUtils
import org.joda.time.DateTime

/** The date and time as the device's settings write them: "14:05" today, "1 Dec, 10:00" another day. */
fun DateTime.format(context: Context): String {
    val flags = if (DateUtils.isToday(millis)) DateUtils.FORMAT_SHOW_TIME
    else DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_TIME
    return DateUtils.formatDateTime(context, millis, flags)
}
