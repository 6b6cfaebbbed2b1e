/*
 * Holds one nullable value for a ViewModel's lifetime and drops it when the ViewModel is cleared.
 */
package onboarding

import androidx.lifecycle.ViewModel

class InMemoryViewModel<T> : ViewModel() {
    private var value: T? = null

    override fun onCleared() {
        value = null
    }

    fun getValue(): T? {
        return value
    }

    fun setValue(value: T?) {
        this.value = value
    }
}
