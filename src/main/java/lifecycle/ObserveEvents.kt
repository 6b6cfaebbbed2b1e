package lifecycle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import events.Event
import events.observeEvent

/** Observes each event's value once. */
fun <T> LiveData<Event<T>>.observeEvents(owner: LifecycleOwner, onEvent: (T) -> Unit) = observeEvent(owner, onEvent)
