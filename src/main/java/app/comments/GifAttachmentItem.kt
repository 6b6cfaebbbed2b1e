/*
 * Attaches a chosen GIF to a new comment: bindThumbnail shows the GIF's image in the composer
 * thumbnail, doing nothing when that view has no GIF image slot, and mediaType reports GIF.
 */
package app.comments

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import images.ImageLoader
import media.Media

import uk.co.valroro.disciple.core.repository.giphy.model.GifResult
import uk.co.valroro.lippert.R

class GifAttachmentItem(val gifResult: GifResult) : Attachment {
    override fun bindThumbnail(mediaThumb: ViewGroup) {
        val gifImage = mediaThumb.findViewById<ImageView>(R.id.add_comment_gif_image) ?: return

        gifImage.setVisibility(View.VISIBLE)

        ImageLoader.loadImage(gifImage, gifResult.image ?: "")
    }

    override fun mediaType(): Media.MediaType {
        return Media.MediaType.GIF
    }
}
