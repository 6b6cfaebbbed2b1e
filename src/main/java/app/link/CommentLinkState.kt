/*
 * Keeps a comment link preview in LiveData, plus editable text. submit clears the text, then
 * passes the state to any callback.
 */
package app.link

import androidx.lifecycle.MutableLiveData

class CommentLinkState(val callback: CommentLinkCallback? = null) {

    val linkData: MutableLiveData<CommentLinkData> = MutableLiveData()

    var text: String? = null

    fun linkData() = linkData

    fun postLink(data: CommentLinkData) {
        this.linkData.postValue(data)
    }

    fun submit() {
        text = null
        callback?.onSubmit(this)
    }
}
