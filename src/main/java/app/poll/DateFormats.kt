/*
 * One short-style Joda-Time formatter shared by the poll package.
 */
package app.poll

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

internal val dateFormat: DateTimeFormatter = DateTimeFormat.shortDateTime()
