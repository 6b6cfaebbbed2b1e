/*
 * Holds one stream of dialog lifecycle and button events for each ViewModel key, kept across
 * configuration changes by ViewModelProvider.
 */
package common.resources

import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import events.EventSubject

class DialogViewModel: ViewModel() {
    companion object Factory: ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always returns a DialogViewModel, so it only fits requests for
         * that class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DialogViewModel() as T
        }
    }

    sealed class DialogEvent {
        data class InflatedEvent(val view: ViewGroup) : DialogEvent()
        data class DisplayedEvent(val dialog: Dialog) : DialogEvent()
        data class DismissedEvent(val dialog: Dialog) : DialogEvent()
        data class PositiveClickedEvent(val dialog: DialogInterface) : DialogEvent()
        data class NegativeClickedEvent(val dialog: DialogInterface) : DialogEvent()
    }

    private val events: MutableLiveData<DialogEvent?> = EventSubject()

    /**
     * Sets the value directly, which LiveData allows only on the main thread, and observers then
     * receive null, which they must skip.
     */
    fun clearEvents() {
        events.value = null
    }

    fun getEvents(): MutableLiveData<DialogEvent?> = events
}
