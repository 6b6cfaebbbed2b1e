/*
 * Tracks one load-more-comments row: whether a load is running and the count to show. Each
 * accepted tap is handed to the controller.
 */
package app.comments.input

import androidx.lifecycle.MutableLiveData
import app.viewmodel.Identifiable

class NextCommentsViewModel(
    private val controller: NextCommentsController,
    private val initialCommentCount: Int,
    val pageKey: String = "NEXT_COMMENT"
) : Identifiable {

    val loadingState = MutableLiveData<Boolean>()
    val countState = MutableLiveData<Int>()
    val count: Int get() = initialCommentCount

    override val id: String get() = pageKey
    val isLoading: Boolean
        get() = loadingState.value ?: false

    init {
        // This setValue call means construction must happen on the main thread.
        resetLoading()
        // postValue delivers later, so countState is still null right after construction.
        countState.postValue(initialCommentCount)
    }

    fun requestMore() {
        // Only an explicit "not loading" state may start a new request
        if (loadingState.value != false) return

        loadingState.value = true
        // Loading stays true, and taps are ignored, until the owner calls resetLoading.
        controller.onLoadMoreComments(this)
    }

    fun resetLoading() {
        loadingState.value = false
    }
}
