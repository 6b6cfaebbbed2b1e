/*
 * Sends each set value through an EventSubject, which callers observe only as LiveData.
 */
package app.injection

import androidx.lifecycle.LiveData
import events.EventSubject

open class LiveValue<T> {
    private val liveData = EventSubject<T>()

    fun getLiveData(): LiveData<T> = liveData

    open fun setValue(value: T) {
        liveData.emit(value)
    }
}
