/*
 * Keeps a link preview in LiveData that can be posted from any thread, and passes itself to any
 * listener on submit.
 */
package app.link

import androidx.lifecycle.MutableLiveData

class LinkState(listener: LinkCallback? = null) {

    private val linkData: MutableLiveData<LinkData> = MutableLiveData()

    private val listener: LinkCallback? = listener

    fun linkData() = linkData

    fun postLink(data: LinkData) {
        linkData.postValue(data)
    }

    fun submit() {
        listener?.onLinkReady(this)
    }
}
