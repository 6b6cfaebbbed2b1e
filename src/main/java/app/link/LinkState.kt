package app.link

import androidx.lifecycle.v_2

class LinkState(listener: LinkCallback? = null) {

    private val linkData: v_2<LinkData> = v_2()

    private val listener: LinkCallback? = listener

    fun linkData() = linkData

    fun postLink(data: LinkData) {
        linkData.o(data)
    }

    /**
     * Does nothing when the state was built without a listener.
     */
    fun submit() {
        listener?.onLinkReady(this)
    }
}
