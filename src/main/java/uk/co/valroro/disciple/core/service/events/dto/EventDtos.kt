package uk.co.valroro.disciple.core.service.events.dto

import app.event.model.EventTimeZone
import app.event.model.RsvpStatus
import com.google.gson.annotations.SerializedName
import uk.co.valroro.disciple.core.service.account.dto.AccountDto
import uk.co.valroro.disciple.core.service.common.CommonImageVersionsDto

/** An event as the backend sends it. */
class EventDto(
    val id: String? = null,
    val title: String? = null,
    val location: String? = null,
    val venue: String? = null,
    val description: String? = null,
    /** When it starts, in ISO 8601. */
    val at: String? = null,
    @SerializedName("at_time_zone") val atTimeZone: TimeZoneDto? = null,
    @SerializedName("has_time") val hasTime: Boolean? = null,
    @SerializedName("is_online") val isOnline: Boolean? = null,
    @SerializedName("ticket_url") val ticketUrl: String? = null,
    @SerializedName("event_type") val eventType: EventTypeDto? = null,
    val rsvpable: Boolean? = null,
    val images: List<CommonImageVersionsDto>? = null,
    val buttons: List<EventButtonDto>? = null
)

class EventsDto(val events: List<EventDto?>? = null)

class EventResponseDto(val event: EventDto? = null)

enum class EventTypeDto { @SerializedName("gig") GIG, @SerializedName("online") ONLINE, @SerializedName("other") OTHER }

/** The zone of an event's time: its id ("Europe/London"), the label to show, or the viewer's own. */
class TimeZoneDto(val id: String? = null, val label: String? = null, @SerializedName("local") val isLocal: Boolean? = null) {
    class Mapper {
        fun map(dto: TimeZoneDto?): EventTimeZone? = dto?.id?.let { EventTimeZone(it, dto.label ?: it, dto.isLocal == true) }
    }
}

/** The member's own answer to an event. */
class UserEventRsvpDto(@SerializedName("event_id") val eventId: String, val value: RsvpStatus? = null)

/** Who goes to an event: the member's friends among them, and how many go. */
class EventRsvpDto(
    @SerializedName("event_id") val eventId: String,
    @SerializedName("going_friends") val goingFriends: List<AccountDto?>? = null,
    @SerializedName("going_friends_count") val goingFriendsCount: Int? = null,
    @SerializedName("going_users_count") val goingUsersCount: Int? = null
)

enum class RsvpValue { going, interested, not_going }

class EventRsvpRequestDto(val value: RsvpValue)
