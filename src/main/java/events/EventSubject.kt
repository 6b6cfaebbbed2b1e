package events

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * LiveData that emits from any thread: at once on the main thread, posted from others.
 */
open class EventSubject<T> : MutableLiveData<T>() {
    fun emit(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) setValue(value) else postValue(value)
    }
}
