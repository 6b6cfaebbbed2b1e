/*
 * Keeps the latest button in a LiveData and hands itself to an optional listener on dispatch;
 * addButton replaces the value through setValue, so it must run on the main thread.
 */
package app.button

import androidx.lifecycle.MutableLiveData

class ButtonStateHolder(private val listener: ButtonStateListener? = null) {

    private val buttons = MutableLiveData<ButtonData>()
    fun dispatch() {
        listener?.onStateChanged(this)
    }

    fun getButtons(): MutableLiveData<ButtonData> {
        return buttons
    }

    fun addButton(id: Int, name: String, params: String?, secret: Boolean, productName: String?) {
        buttons.setValue(ButtonData(id, name, params, secret, productName = productName))
    }
}
