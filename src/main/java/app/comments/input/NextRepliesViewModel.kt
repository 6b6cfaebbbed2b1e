/*
 * The same load-more state as NextCommentsViewModel, but for one comment's replies. It carries the
 * comment id and next-page URL for the controller.
 */
package app.comments.input

import androidx.lifecycle.MutableLiveData
import app.viewmodel.Identifiable

class NextRepliesViewModel(
    private val controller: NextRepliesController,
    private val initialCommentCount: Int,
    val commentId: String,
    val nextPageUrl: String,
    val pageKey: String = "NEXT_REPLIES"
) : Identifiable {

    val loadingState = MutableLiveData<Boolean>()
    val countState = MutableLiveData<Int>()
    val cursor: String get() = nextPageUrl

    /**
     * Every instance built with the default key shares the id NEXT_REPLIES.
     */
    override val id: String get() = pageKey

    init {
        resetLoading()
        countState.postValue(initialCommentCount)
    }

    fun requestMore() {
        // Only an explicit "not loading" state may start a new request
        if (loadingState.value != false) return

        loadingState.value = true
        // The controller must call resetLoading when it is done, or later taps are ignored.
        controller.onLoadMoreReplies(this)
    }

    fun resetLoading() {
        loadingState.value = false
    }
}
