package app.events

import javax.inject.Inject
import org.joda.time.DateTime

/** An event's date and, when it has one, its time as shown (with its zone, and the viewer's). */
class EventDateTime(val date: String, val time: CharSequence?) {
    fun date() = date
    fun time() = time
}

/** The parts of an event's date that the list's calendar block shows. */
class EventDateParts(val dayOfWeek: String, val dayOfMonth: String, val month: String)

/** The time now, in the device's zone. */
class Clock @Inject constructor() {
    fun get(): DateTime = DateTime.now()
}
