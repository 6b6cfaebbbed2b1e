/*
 * Holds the state for an events list screen. Repository calls run on the IO scheduler and write
 * into a PaginationRelay, and that relay's stream is forwarded into the events LiveData.
 * Single-event loads, RSVP results and failures each go to their own LiveData. Every subscription
 * joins one CompositeDisposable, which onCleared disposes. Errors are logged and set errorState to
 * true; nothing here sets it back.
 */
package app.events

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.event.EventRepository
import app.event.model.EventListItem
import app.event.model.RsvpStatus
import events.Event
import paging.EndlessManager
import paging.PaginationRelay
import resource.Resource
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class EventsPagerViewModel(
    private val eventsRepository: EventRepository
) : ViewModel() {

    val events = MutableLiveData<Resource<EventListItem>>()
    val eventUpdates = MutableLiveData<Event<app.event.model.Event>>()
    val errorState = MutableLiveData<Boolean>()
    val rsvpUpdates = MutableLiveData<Event<app.event.model.Event>>()

    private val disposables = CompositeDisposable()
    /**
     * The list's single source. refresh and updateRsvp write pages into it, and observeEvents
     * republishes whatever it emits.
     */
    private val listManager: EndlessManager<EventListItem> = PaginationRelay()

    init {
        // Seeded before observing, so observers get an empty Loading value at once.
        events.value = Resource.Loading(emptyList())
        observeEvents()
    }

    fun loadEvent(eventId: String) {
        eventsRepository.fetchEvent(eventId)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Log.e(
                        "EventsPagerActivityVM",
                        "loadEvent($eventId)",
                        it
                    )
                    errorState.postValue(true)
                },
                onSuccess = {
                    eventUpdates.postValue(Event(it))
                }
            )
            .addTo(disposables)
    }

    fun observeEvents() {
        listManager.observe().subscribeBy(
                onError = {
                    Log.e(
                            "EventsPagerActivityVM",
                            "error of observing list manager",
                            it
                    )
                    errorState.postValue(true)
                },
                onNext = {
                    events.postValue(it)
                }
        )
            .addTo(disposables)
    }

    fun updateRsvp(queryEvent: app.event.model.Event, rsvp: RsvpStatus) {
        eventsRepository.rsvpEvent(queryEvent.id, rsvp)
            .subscribeOn(Schedulers.io())
            .doOnSuccess { event ->
                // swap the updated event into the current list
                val eventsList = listManager.items().map { item ->
                    if (item.id == event.id) {
                        EventListItem.Element(event)
                    } else {
                        item
                    }
                }
                listManager.addPage(eventsList, null, false)
            }
            .subscribeBy(
                onError = {
                    Log.e(
                        "EventsPagerActivityVM",
                        "onUpdateEventRsvp(${queryEvent.id}, $rsvp)",
                        it
                    )
                    errorState.postValue(true)
                },
                onSuccess = {
                    rsvpUpdates.postValue(Event(it))
                }
            )
            .addTo(disposables)
    }

    fun refresh() {
        eventsRepository
            .fetchEvents()
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Log.e(
                        "EventsPagerActivityVM",
                        "refresh()",
                        it
                    )
                    errorState.postValue(true)
                },
                onSuccess = { listManager.addPage(it, null, false) }
            )
            .addTo(disposables)
    }

    fun showError() {
        errorState.postValue(true)
    }

    /**
     * Reads the value already delivered to the LiveData. Because postValue applies later on the
     * main thread, a list that was just posted may not be visible yet. Returns null while the
     * initial empty Loading resource is current.
     */
    fun findEvent(eventId: String): EventListItem? =
        events.value?.data?.firstOrNull { event -> event.id == eventId }

    override fun onCleared() {
        disposables.dispose()
    }

    companion object
}
