package events

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** A value that is handled once: an observer that comes back later does not see it again. */
open class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    /** The value, the first time only. */
    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    fun peekContent(): T = content

    /** The comments' name for [getContentIfNotHandled]. */
    fun consume(): T? = getContentIfNotHandled()
}

/** Observes each event's value once. */
fun <T> LiveData<Event<T>>.observeEvent(owner: LifecycleOwner, onEvent: (T) -> Unit) =
    observe(owner) { event -> event?.getContentIfNotHandled()?.let(onEvent) }

/** Posts the value as a new event, from any thread. */
fun <T> MutableLiveData<Event<T>>.postEvent(value: T) = postValue(Event(value))

object Observers {
    fun <T> observe(liveData: LiveData<Event<T>>, owner: LifecycleOwner, onEvent: (T) -> Unit) = liveData.observeEvent(owner, onEvent)

    fun <T> postEvent(liveData: MutableLiveData<Event<T>>, value: T) = liveData.postEvent(value)
}
