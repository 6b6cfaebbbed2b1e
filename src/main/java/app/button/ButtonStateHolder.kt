package app.button

import androidx.lifecycle.v_2

class ButtonStateHolder(private val listener: ButtonStateListener? = null) {

    private val buttons = v_2<ButtonData>()
    fun dispatch() {
        // With no listener set, this does nothing.
        listener?.onStateChanged(this)
    }

    fun getButtons(): v_2<ButtonData> {
        return buttons
    }

    fun addButton(id: Int, name: String, params: String?, secret: Boolean, productName: String?) {
        // params is stored as the button's url.
        buttons.o(ButtonData(id, name, params, secret, productName = productName))
    }
}
