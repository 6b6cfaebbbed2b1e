package app.link

import androidx.lifecycle.v_2

class AddLinkState(val listener: DeleteAccountFragmentProvider? = null) {

    private val linkData: v_2<AddLinkData> = v_2()

    var lastUrl: String? = null

    fun linkData() = linkData

    fun postLink(data: AddLinkData?) {
        linkData.setValue(data)
    }

    fun clear() {
        // lastUrl is reset before the listener runs, so the listener sees null.
        lastUrl = null
        listener?.onClear()
    }
}
