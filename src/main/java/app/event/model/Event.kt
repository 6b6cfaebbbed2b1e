package app.event.model

import app.billing.domain.AccountSource
import org.joda.time.DateTime
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.disciple.core.service.events.dto.EventTypeDto

/**
 * An event of the community: a gig, an online stream, ... with where and when it is, its buttons,
 * and the member's answer with who else goes. The list reads its parts as properties, the event's
 * page by the functions of the same names.
 */
data class Event(
    val id: String,
    val location: String,
    val title: String,
    val venue: String,
    val coverImage: List<ImageVersions2>,
    val buttons: List<EventButton>,
    val at: DateTime,
    val hasTime: Boolean,
    @get:JvmName("onlineFlag") val isOnline: Boolean,
    val description: String,
    val ticketUrl: String,
    val eventType: EventTypeDto,
    val isRsvpable: Boolean,
    val timeZone: EventTimeZone?,
    val rsvpStatus: RsvpStatus? = null,
    val goingUsers: List<Account> = emptyList(),
    val goingFriendsCount: Int = 0,
    val goingUsersCount: Int = 0,
    /** Whether the member's answer and who goes are to be loaded: an upcoming event that takes answers. */
    val isRightsCheckRequired: Boolean = isRsvpable
) {
    /** Upcoming until its time has passed. */
    val timeframe: EventTimeframe get() = if (at.isAfterNow) EventTimeframe.FUTURE else EventTimeframe.PAST

    val hasRsvp: Boolean get() = isRsvpable
    val goingCount: Int get() = goingUsersCount
    val friends: List<Account> get() = goingUsers
    val friendCount: Int get() = goingUsers.size
    val showTimeZone: Boolean get() = hasTime
    /** Told at the viewer's own time rather than the event's zone. */
    val isLocal: Boolean get() = timeZone?.isLocal == true
    val imageVersions: ImageVersions2? get() = coverImage.firstOrNull()
    val imageUrl: String? get() = imageVersions?.images?.firstOrNull()?.baseUrl

    fun eventName() = title
    fun title() = title
    fun description() = description
    fun isOnline() = isOnline
    fun locationName() = location
    fun imageVersions() = imageVersions
    fun friendCount() = friendCount
    fun buttons() = buttons
}

/** A button of an event: a link, behind the plans that [requiredSubscriptions] names if any. */
data class EventButton(
    val id: String,
    val name: String,
    val url: String,
    val secret: Boolean,
    val requiredSubscriptions: List<AccountSource>
) {
    val label: String get() = name
    val route: String get() = url
    val requiresPurchase: Boolean get() = requiredSubscriptions.isNotEmpty()
    val sources: List<AccountSource> get() = requiredSubscriptions

    fun isPaywalled() = requiresPurchase
    fun sources() = sources
    fun destination() = url
}

/** The zone that an event's time is told in, by its id and the label to show; [isLocal] when each viewer's own zone is meant. */
data class EventTimeZone(val id: String, val label: String, val isLocal: Boolean = false)

enum class EventTimeframe { FUTURE, PAST }

/** The member's answer to an event. */
enum class RsvpStatus { going, interested, not_going }

/** A row of the events list: a heading of upcoming or past events, or an event. */
sealed class EventListItem {
    abstract val id: String

    object Upcoming : EventListItem() {
        override val id = "upcoming"
    }

    object Past : EventListItem() {
        override val id = "past"
    }

    /** An event, with the member's name that the row greets them by. */
    data class Element(val event: Event, var userName: String? = null) : EventListItem() {
        override val id: String get() = event.id
    }

    companion object {
        val ComingHeader = Upcoming
        val PastHeader = Past
    }
}
