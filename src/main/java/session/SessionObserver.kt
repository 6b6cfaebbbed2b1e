package session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import events.Event
import events.postEvent
import javax.inject.Inject
import javax.inject.Singleton

/** Tells the home screens when the backend no longer accepts the member's session. */
@Singleton
class SessionObserver @Inject constructor() {
    private val events = MutableLiveData<Event<Unit>>()

    fun sessionEvents(): LiveData<Event<Unit>> = events

    fun sessionRefused() = events.postEvent(Unit)
}
