package app.link

import androidx.lifecycle.MutableLiveData as v_2

class AddLinkState(val listener: DeleteAccountFragmentProvider? = null) {

    val linkData: v_2<AddLinkData> = v_2()

    var lastUrl: String? = null

    fun linkData() = linkData

    /** The composer's names: the link's preview shown (or none), and the preview itself. */
    fun showPreview(data: AddLinkData?) = postLink(data)
    val preview: v_2<AddLinkData> get() = linkData

    fun postLink(data: AddLinkData?) {
        linkData.setValue(data)
    }

    fun clear() {
        // lastUrl is reset before the listener runs, so the listener sees null.
        lastUrl = null
        listener?.onClear()
    }
}
