/*
 * Retrofit turns each declared method into an HTTP call on the events endpoints. Each returns a
 * Single or Completable that sends its request only when subscribed. A list of ids goes out as one
 * repeated event_ids[] query parameter per id. The leading slash makes each path start at the
 * host's root, not under any path in the base URL.
 */
package uk.co.valroro.disciple.core.repository.events

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import uk.co.valroro.disciple.core.service.events.dto.EventResponseDto
import uk.co.valroro.disciple.core.service.events.dto.EventRsvpDto
import uk.co.valroro.disciple.core.service.events.dto.EventRsvpRequestDto
import uk.co.valroro.disciple.core.service.events.dto.EventsDto
import uk.co.valroro.disciple.core.service.events.dto.UserEventRsvpDto

/** The backend's events and the members' answers to them. */
interface EventsServiceRetrofit {
    /** The upcoming ("future") or past events. */
    @GET("/api/v1/events")
    fun getEvents(@Query("timeframe") timeframe: String): Single<EventsDto>

    /**
     * Fetches one event; Retrofit URL-encodes the id before putting it into the path.
     */
    @GET("/api/v1/events/{id}")
    fun getEvent(@Path("id") eventId: String): Single<EventResponseDto>

    /** The member's answers to these events. */
    @GET("/api/v1/events/user_rsvps")
    fun getUserEventRsvps(@Query("event_ids[]") eventIds: List<String>): Single<List<UserEventRsvpDto>>

    /** Who goes to these events. */
    @GET("/api/v1/events/rsvps")
    fun getEventRsvps(@Query("event_ids[]") eventIds: List<String>): Single<List<EventRsvpDto>>

    /**
     * Replaces the member's answer for one event. The Completable only signals completion or an
     * error and carries no response body.
     */
    @PUT("/api/v1/events/{id}/rsvp")
    fun updateEventRsvp(@Path("id") eventId: String, @Body rsvp: EventRsvpRequestDto): Completable
}
