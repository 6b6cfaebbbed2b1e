package social

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.platform.CountFormatter
import haptics.HapticFeedback

/** What a post's like, comment and share buttons show. */
data class SocialActionState(
    val liked: Boolean = false,
    val likeEnabled: Boolean = true,
    val likeCount: Int = 0,
    val likeLoading: Boolean = false,
    val commentVisible: Boolean = true,
    val commentActive: Boolean = true,
    val commentCount: Int = 0,
    val shareVisible: Boolean = true,
    val shareLoading: Boolean = false
)

/** What a post's buttons ask of the post that they belong to. */
interface AuthorListener {
    /** The like button: [selected] is whether the post is now to be liked. */
    fun onSelectedChanged(selected: Boolean)

    /** The share button. */
    fun onWidgetBound()

    /** A long press on the like button: who liked the post. */
    fun onWidgetRetry()

    /** The comment button. */
    fun onViewAttached()
}

/** A post's like, comment and share buttons; each tap goes to the post's listener. */
class SocialActionVM(private val application: Application, private val haptic: HapticFeedback, private val listener: AuthorListener) {
    private val mutableState = MutableLiveData(SocialActionState())
    private var processing = false

    val state: LiveData<SocialActionState> get() = mutableState

    /** Whether the post may be liked. */
    val isEnabled: Boolean get() = mutableState.value?.likeEnabled == true

    fun likeCount(): Long = (mutableState.value?.likeCount ?: 0).toLong()

    fun setState(state: SocialActionState) {
        mutableState.value = state.copy(likeLoading = processing, shareLoading = mutableState.value?.shareLoading == true)
    }

    fun isProcessing() = processing

    /** A like is on its way to the backend: the button waits for it. */
    fun setProcessing(processing: Boolean) {
        this.processing = processing
        mutableState.value = mutableState.value?.copy(likeLoading = processing)
    }

    fun setShareLoading(loading: Boolean) {
        mutableState.value = mutableState.value?.copy(shareLoading = loading)
    }

    /** The count in the app's language ("1,2K" where a comma is the decimal mark); none for no likes. */
    fun formatLikeCount(count: Int): String =
        if (count == 0) "" else CountFormatter.format(count, application.resources.configuration.locales[0])

    fun likeClick() {
        val liked = mutableState.value?.liked == true
        if (!liked) haptic.perform()
        listener.onSelectedChanged(!liked)
    }

    fun likeLongClick() = listener.onWidgetRetry()

    fun commentClick() = listener.onViewAttached()

    fun shareClick() = listener.onWidgetBound()
}
