package events

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * LiveData of events that emits from any thread: at once on the main thread, posted from others.
 * An observer with a lifecycle ([observe]) sees the events emitted after it began to observe, so a
 * screen's view that is made again (back to it) does not handle the last event a second time; one
 * that observes forever (a MediatorLiveData's source) gets the last value too, as with any LiveData.
 */
open class EventSubject<T> : MutableLiveData<T>() {
    private var emitted = 0

    fun emit(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) setValue(value) else postValue(value)
    }

    override fun setValue(value: T?) {
        emitted++
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val seen = emitted
        super.observe(owner) { if (emitted > seen) observer.onChanged(it) }
    }
}
