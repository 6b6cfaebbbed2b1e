/*
 * Loads events from a Retrofit events service and adds RSVP data to them with RxJava, running each
 * network call on the io scheduler. For the list, the paywall value from getPaywall comes first,
 * because mapping each event takes it. Future and past events are then fetched in parallel and
 * flattened into one list with section headers. RSVPs are loaded in batches only for upcoming
 * events that need a rights check. A single event is loaded with its RSVPs, and rsvpEvent sends
 * the update and then reloads the event through fetchEvent.
 */
package app.event

import app.account.mapper.AccountMapper
import app.event.model.Event
import app.event.model.EventListItem
import app.event.model.RsvpStatus
import java.util.Locale
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import paywall.GetPaywall
import paywall.Paywall
import paywall.optionalIfBilling
import retrofit2.Retrofit
import app.event.model.EventTimeframe
import uk.co.valroro.disciple.core.repository.events.EventsServiceRetrofit
import uk.co.valroro.disciple.core.service.account.dto.AccountDto
import uk.co.valroro.disciple.core.service.events.dto.EventResponseDto
import uk.co.valroro.disciple.core.service.events.dto.EventRsvpDto
import uk.co.valroro.disciple.core.service.events.dto.EventRsvpRequestDto
import uk.co.valroro.disciple.core.service.events.dto.EventsDto
import uk.co.valroro.disciple.core.service.events.dto.UserEventRsvpDto
import io.reactivex.functions.BiFunction

class EventRepository(
        retrofit: Retrofit,
        private val eventMapper: EventMapper,
        private val accountConverter: AccountMapper,
        private val getPaywall: GetPaywall
) {
    /**
     * The service is created once from the injected Retrofit instance and is shared by every
     * request below.
     */
    private val eventsService = retrofit.create(EventsServiceRetrofit::class.java)

    fun fetchEvents(): Single<List<EventListItem>> {
        return getPaywall.optionalIfBilling().flatMap { fetchFutureAndPastEvents(it) }
                .flatMap { withRsvpStatus(it) }
    }

    fun fetchEvent(eventId: String): Single<Event> = getPaywall.optionalIfBilling().flatMap { fetchEventWithPaywall(eventId, it) }

    /**
     * fromCallable defers the mapping until subscription, so an exception from the mapper becomes
     * an error of the returned Single.
     */
    fun rsvpEvent(eventId: String, eventRsvp: RsvpStatus): Single<Event> = Single.fromCallable { eventRsvp.toRsvpRequest() }
            .flatMap { updateRsvpAndReload(eventId, it) }

    private fun RsvpStatus.toRsvpRequest() = eventMapper.mapRsvpRequest(this)

    /**
     * andThen starts the reload only after the update completes, so a failed update skips the
     * reload and fails the whole chain.
     */
    private fun updateRsvpAndReload(eventId: String, rsvpRequest: EventRsvpRequestDto) =
            eventsService.updateEventRsvp(eventId, rsvpRequest)
                    .subscribeOn(Schedulers.io())
                    .andThen(fetchEvent(eventId))

    private fun fetchEventWithPaywall(eventId: String, paywall: Paywall): Single<Event> =
            eventsService.getEvent(eventId)
                    .subscribeOn(Schedulers.io())
                    .flatMap { it.mapEventResponse(paywall) }

    /**
     * If the response has no event, or the mapper returns null, the Maybe completes empty and
     * flatMapSingle turns that into a NoSuchElementException error.
     */
    private fun EventResponseDto.mapEventResponse(paywall: Paywall) = Maybe.fromCallable<Event> { mapEvent(paywall) }
            .flatMapSingle { event ->
                loadEventRsvps(event)
            }

    private fun EventResponseDto.mapEvent(paywall: Paywall) = event?.let { eventMapper.map(it, paywall) }

    /**
     * RSVPs are requested for a one-element id list, so the lookups in fetchRsvps can match only
     * this event.
     */
    private fun loadEventRsvps(event: Event) = fetchRsvps(listOf(event.id), event)

    private fun fetchFutureAndPastEvents(paywall: Paywall): Single<List<EventListItem>> {
        val locale = Locale.getDefault()
        // zip subscribes to both requests at once and emits only when both succeed; an error from
        // either fails the whole list.
        return Single.zip(eventsService.getEvents(EventTimeframe.FUTURE.name.lowercase(locale))
                .subscribeOn(Schedulers.io()),
                eventsService.getEvents(EventTimeframe.PAST.name.lowercase(locale))
                        .subscribeOn(Schedulers.io()),
                BiFunction {
                    events: EventsDto, eventsExtended: EventsDto ->
                    val coming = events.events.orEmpty().filterNotNull().mapNotNull { eventMapper.map(it, paywall)?.let { EventListItem.Element(it) } }
                    val past = eventsExtended.events.orEmpty().filterNotNull().mapNotNull { eventMapper.map(it, paywall)?.let { EventListItem.Element(it) } }

                    // A header is added only when its section has items; for example, two coming
                    // events and no past ones give [ComingHeader, e1, e2].
                    mutableListOf<EventListItem>().apply {
                        if (coming.isNotEmpty()) {
                            add(EventListItem.ComingHeader)
                            addAll(coming)
                        }

                        if (past.isNotEmpty()) {
                            add(EventListItem.PastHeader)
                            addAll(past)
                        }
                    }
                }
        )
    }

    /**
     * Only the first entry matching event.id is used, with its counts.
     */
    fun fetchRsvps(eventIds: List<String>, event: Event): Single<Event> =
            Single.zip(
                    eventsService.getUserEventRsvps(eventIds)
                            .subscribeOn(Schedulers.io()),
                    eventsService.getEventRsvps(eventIds)
                            .subscribeOn(Schedulers.io()),
                    BiFunction { userEventRsvps: List<UserEventRsvpDto>, eventRsvp: List<EventRsvpDto> ->
                        val rsvp = eventRsvp.find { it.eventId == event.id }
                        // With no user RSVP for the event, the status becomes null, and a missing
                        // aggregate entry gives an empty friends list and counts of 0.
                        event.withRsvpState(userEventRsvps.find { it.eventId == event.id }?.value, rsvp?.goingFriends.orEmpty().filterNotNull(),
                                goingFriendsCount = rsvp?.goingFriendsCount ?: 0, goingCount = rsvp?.goingUsersCount ?: 0)
                    }
            )

    // RSVPs are requested for at most 35 event ids per call
    fun fetchRsvpsInBatches(events: List<EventListItem>, eventIds: List<String>): Single<List<EventListItem>> = eventIds.chunked(35)
            .map {
                // Each chunk gets its own pair of parallel requests; for example, 80 ids split
                // into chunks of 35, 35 and 10 give three pairs.
                Single.zip(eventsService.getUserEventRsvps(it)
                        .subscribeOn(Schedulers.io()),
                        eventsService.getEventRsvps(it)
                                .subscribeOn(Schedulers.io()), BiFunction { userEventRsvps: List<UserEventRsvpDto>, eventRsvps: List<EventRsvpDto> ->
                    userEventRsvps to eventRsvps
                })
            }.let {
                // The iterable form of zip hands the results over as an array of Any, so each
                // result is cast back to the pair and anything that fails the cast is skipped.
                Single.zip(it) {
                    val responses = it.mapNotNull { it as? Pair<List<UserEventRsvpDto>, List<EventRsvpDto>> }
                    val userEventRsvps = responses.flatMap { it.first }
                    val eventsRsvps = responses.flatMap { it.second }
                    // associateBy keeps the last entry for a repeated eventId, while fetchRsvps
                    // keeps the first.
                    val userRsvpsByEvent = userEventRsvps.associateBy { it.eventId }
                    val rsvpsByEvent = eventsRsvps.associateBy { it.eventId }
                    // Order and headers are kept; elements with no RSVP entry get a null status
                    // and zero counts.
                    events.map { event ->
                        if (event is EventListItem.Element) {
                            val userRsvp = userRsvpsByEvent[event.id]
                            val rsvp = rsvpsByEvent[event.id]
                            event.copy(
                                    event = event.event.withRsvpState(userRsvp?.value, rsvp?.goingFriends.orEmpty().filterNotNull(),
                                            goingFriendsCount = rsvp?.goingFriendsCount ?: 0,
                                            goingCount = rsvp?.goingUsersCount ?: 0
                                    )
                            )
                        } else event
                    }
                }
            }

    /**
     * Overwrites the event's RSVP fields and converts each going friend DTO into an account
     * through accountConverter.
     */
    private fun Event.withRsvpState(rsvpStatus: RsvpStatus?, goingFriends: List<AccountDto>, goingFriendsCount: Int = 0, goingCount: Int = 0) =
            copy(
                    rsvpStatus = rsvpStatus,
                    goingUsers = goingFriends.map { accountConverter.toAccount(it) },
                    goingFriendsCount = goingFriendsCount,
                    goingUsersCount = goingCount

            )

    // Only upcoming events that need a rights check keep the flag and get their RSVPs loaded
    private fun withRsvpStatus(eventList: List<EventListItem>): Single<List<EventListItem>> {
        val eventIds = eventList.mapNotNull { if(it is EventListItem.Element && (it.event.timeframe == EventTimeframe.FUTURE && it.event.isRightsCheckRequired)) it.id else null }
        // Every element outside the selected ids has isRightsCheckRequired set to false, so past
        // events lose the flag even when it was set.
        val eventListWithRightsCheck = eventList.map { if(it is EventListItem.Element && !eventIds.contains(it.id)) it.copy(event = it.event.copy(isRightsCheckRequired = false)) else it }
        // With no qualifying ids, no RSVP request is made and the adjusted list is returned as it
        // is.
        return if(eventIds.isEmpty()) Single.just(eventListWithRightsCheck)
        else fetchRsvpsInBatches(eventListWithRightsCheck, eventIds)
    }
}
