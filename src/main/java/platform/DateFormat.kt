package platform

import android.content.Context
import android.text.format.DateUtils
import org.joda.time.DateTime

/** The date as the app shows it, in the device's format. */
fun DateTime.format(context: Context): String = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
