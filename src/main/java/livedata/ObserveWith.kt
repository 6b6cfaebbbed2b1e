package livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import events.Event
import events.observeEvent

/** Observes each event's value once (events.observeEvent, under the name that the video player calls it by). */
fun <T> LiveData<Event<T>>.observeWith(owner: LifecycleOwner, onEvent: (T) -> Unit) = observeEvent(owner, onEvent)
