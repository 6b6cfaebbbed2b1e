package dialogs

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.util.EnumSet
import uk.co.valroro.lippert.R

/** Where a comment's picture or video comes from. */
enum class MediaSource(val label: Int) { TAKE_PHOTO(R.string.media_take_photo), TAKE_VIDEO(R.string.media_take_video), GALLERY_PHOTOS(R.string.media_gallery_photos), GALLERY_VIDEOS(R.string.media_gallery_videos) }

/** Asks the member where the media comes from, among [sources]; the choice goes to [onPicked]. */
class MediaPicker private constructor(private val fragment: Fragment, private val sources: List<MediaSource>, private val onPicked: (MediaSource) -> Unit) {
    fun show() {
        val context = fragment.context ?: return
        AlertDialog.Builder(context)
            .setItems(sources.map { context.getString(it.label) }.toTypedArray()) { _, which -> onPicked(sources[which]) }
            .show()
    }

    companion object {
        fun create(fragment: Fragment, tag: String, sources: EnumSet<MediaSource>, onPicked: (MediaSource) -> Unit) = MediaPicker(fragment, sources.toList(), onPicked)
    }
}
