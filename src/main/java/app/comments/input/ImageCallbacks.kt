package app.comments.input

import app.posts.MediaItem
import app.posts.MediaItem2

/** A comment's pictures, GIF or video were tapped ([position]: the one tapped). */
interface ImageCallbacks {
    fun onImagesClicked(commentWidgetVM: CommentViewModel, allImages: List<MediaItem2>, position: Int)
    fun onImageSelected(commentWidgetVM: CommentViewModel, allImages: List<MediaItem>, position: Int) = onImagesClicked(commentWidgetVM, allImages, position)
}
