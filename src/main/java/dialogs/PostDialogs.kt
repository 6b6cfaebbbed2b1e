package dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import uk.co.valroro.disciple.core.service.posts.dto.PostRequestOptionsDto
import uk.co.valroro.lippert.R
import java.util.EnumSet

/** Where a post's picture or video comes from. */
enum class MediaOption(val label: Int) {
    TAKE_PHOTO(R.string.take_photo),
    TAKE_VIDEO(R.string.take_video),
    GALLERY_PHOTOS(R.string.gallery_photos),
    GALLERY_VIDEOS(R.string.gallery_videos)
}

/** A list of the given sources; the one tapped goes to [onSelected]. */
fun mediaOptionsDialog(fragment: Fragment, tag: String, options: EnumSet<MediaOption>, onSelected: (MediaOption) -> Unit): AlertDialog {
    val list = options.toList()
    return AlertDialog.Builder(fragment.requireContext())
        .setItems(list.map { fragment.getString(it.label) }.toTypedArray()) { _, which -> onSelected(list[which]) }
        .create()
}

/** A warning with one action, and a way out. */
fun Activity.showAlert(title: String, message: String, positiveText: String, positiveListener: DialogInterface.OnClickListener) =
    AlertDialog.Builder(this).setTitle(title).setMessage(message)
        .setPositiveButton(positiveText, positiveListener)
        .setNegativeButton(android.R.string.cancel, null)
        .show()

/**
 * Who may see and share a post: subscribers only, sharing off, exclusive. The owner and the
 * group's admins and artists choose; the options chosen go to the listener.
 */
class PostOptionsDialog : DialogFragment() {
    private var options: PostRequestOptionsDto? = null
    private var onOptionsSelected: ((PostRequestOptionsDto) -> Unit)? = null

    fun setOnOptionsSelected(listener: (PostRequestOptionsDto) -> Unit) {
        onOptionsSelected = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val current = options ?: PostRequestOptionsDto()
        val checked = booleanArrayOf(current.subscriberOnly, current.sharingDisabled, current.exclusive)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.post_options)
            .setMultiChoiceItems(arrayOf(getString(R.string.subscribers_only), getString(R.string.sharing_disabled), getString(R.string.exclusive_post)), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val chosen = PostRequestOptionsDto(current.wall, checked[0], checked[1], checked[2], current.mediaType)
                options = chosen
                onOptionsSelected?.invoke(chosen)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        fun newInstance(options: PostRequestOptionsDto?, isOwner: Boolean, isAdmin: Boolean, isArtist: Boolean) =
            PostOptionsDialog().apply { this.options = options }
    }
}
