/*
 * Holds the media a widget observes, seeded with initModel, and forwards clicks on it to the
 * optional listener.
 */
package media

import androidx.lifecycle.MutableLiveData

class MediaViewModel(
    initModel: MediaData,
    private val listener: MediaClickListener? = null
) {
    val media = MutableLiveData<MediaData>()

    init {
        media.value = initModel
    }

    fun notifyClick() {
        media.value?.let { listener?.onMediaClick(it) }
    }
}
