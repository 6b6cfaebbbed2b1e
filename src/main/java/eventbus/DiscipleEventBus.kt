package eventbus

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton

/** The app's events: what one part posts, every part that listens receives. */
@Singleton
class DiscipleEventBus @Inject constructor() {
    private val events = PublishSubject.create<BusEvent>()

    fun events(): Observable<BusEvent> = events

    fun post(event: BusEvent) = events.onNext(event)

    /** The comments' names for the two. */
    val event: Observable<BusEvent> get() = events
    fun send(event: BusEvent) = post(event)
}
