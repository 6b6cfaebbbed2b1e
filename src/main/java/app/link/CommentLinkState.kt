package app.link

import androidx.lifecycle.v_2

class CommentLinkState(val callback: CommentLinkCallback? = null) {

    private val linkData: v_2<CommentLinkData> = v_2()

    var text: String? = null

    fun linkData() = linkData

    fun postLink(data: CommentLinkData) {
        this.linkData.o(data)
    }

    fun submit() {
        // Text is cleared before the callback runs, so onSubmit sees null text.
        text = null
        callback?.onSubmit(this)
    }
}
