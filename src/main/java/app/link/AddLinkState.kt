package app.link

import androidx.lifecycle.MutableLiveData

class AddLinkState(val listener: DeleteAccountFragmentProvider? = null) {

    val linkData: MutableLiveData<AddLinkData> = MutableLiveData()

    var lastUrl: String? = null

    fun linkData() = linkData

    /** The composer's names: the link's preview shown (or none), and the preview itself. */
    fun showPreview(data: AddLinkData?) = postLink(data)
    val preview: MutableLiveData<AddLinkData> get() = linkData

    fun postLink(data: AddLinkData?) {
        linkData.setValue(data)
    }

    fun clear() {
        // lastUrl is reset before the listener runs, so the listener sees null.
        lastUrl = null
        listener?.onClear()
    }
}
