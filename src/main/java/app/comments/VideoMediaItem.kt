/*
 * Shows a video attachment as a thumbnail. render finds the composer's thumbnail ImageView, makes
 * it visible and has Glide load the video's Uri into it.
 */
package app.comments

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import media.Media
import uk.co.valroro.lippert.R

class VideoMediaItem(val fileUri: Uri, val fileName: String) : Attachment {
  override fun mediaType(): Media.MediaType = Media.MediaType.Video
  override fun render(mediaThumb: ViewGroup) {
    // If the container has no such view, nothing is shown.
    val imageView = mediaThumb.findViewById<ImageView>(R.id.add_comment_media_thumb_image) ?: return
    imageView.visibility = View.VISIBLE
    Glide.with(imageView.context)
        .load(fileUri)
        .into(imageView)
  }
}
