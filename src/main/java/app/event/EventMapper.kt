/*
 * Turns event DTOs into Event models, dropping any event without an id and using empty strings,
 * false or OTHER for missing fields. Buttons go through EventButtonMapper with the same paywall,
 * images go through the common image mapper, and the time zone goes through its own mapper. It
 * also converts an RSVP status into the request DTO by matching enum names.
 */
package app.event

import app.event.model.Event
import app.event.model.RsvpStatus
import org.joda.time.DateTime
import paywall.Paywall
import uk.co.valroro.disciple.core.service.common.CommonImageVersionsMapper
import uk.co.valroro.disciple.core.service.events.dto.EventDto
import uk.co.valroro.disciple.core.service.events.dto.EventRsvpRequestDto
import uk.co.valroro.disciple.core.service.events.dto.EventTypeDto
import uk.co.valroro.disciple.core.service.events.dto.RsvpValue
import uk.co.valroro.disciple.core.service.events.dto.TimeZoneDto

class EventMapper(
        private val commonImageVersionsMapper: CommonImageVersionsMapper,
        private val eventButtonMapper: EventButtonMapper,
        private val timeZoneMapper : TimeZoneDto.Mapper
) {

    companion object Factory

    fun map(dto: EventDto, paywall: Paywall): Event? {

        val id = dto.id ?: return null

        val dtoButtons = dto.buttons ?: listOf()

        // Null entries and buttons without an id are both removed, so [b1, null, b2 with no id]
        // becomes [b1].
        val buttons = dtoButtons.filterNotNull()
                .mapNotNull { eventButtonMapper.map(it, paywall) }

        val media = dto.images.orEmpty().filterNotNull().map(commonImageVersionsMapper::map)

        val timeZone = timeZoneMapper.map(dto.atTimeZone)

        return Event(
                id = id,
                location = dto.location.orEmpty(),
                title = dto.title.orEmpty(),
                venue = dto.venue.orEmpty(),
                coverImage = media,
                buttons = buttons,
                at = parseDateTime(dto.at),
                hasTime = dto.hasTime ?: false,
                isOnline = dto.isOnline ?: false,
                description = dto.description.orEmpty(),
                ticketUrl = dto.ticketUrl.orEmpty(),
                eventType = dto.eventType ?: EventTypeDto.OTHER,
                isRsvpable = dto.rsvpable ?: false,
                timeZone = timeZone
        )
    }

    // Falls back to the current time when the date is missing or cannot be parsed
    fun parseDateTime(date: String?): DateTime = try {
        // A null date, or one DateTime.parse rejects such as "tomorrow", yields now, so two
        // mappings of the same DTO can carry different times.
        date?.let { DateTime.parse(it) } ?: DateTime.now()
    } catch (e: IllegalStateException) {
        DateTime.now()
    } catch (e: IllegalArgumentException) {
        DateTime.now()
    }

    /**
     * Requires each RsvpStatus name to exist in RsvpValue; otherwise valueOf throws
     * IllegalArgumentException.
     */
    fun mapRsvpRequest(eventRsvp: RsvpStatus): EventRsvpRequestDto =
            EventRsvpRequestDto(RsvpValue.valueOf(eventRsvp.name))

}
