/*
 * Media to show: its url, whether to blur it, and its type.
 */
package media

import app.posts.MediaType

data class MediaData(val url: String, val blur: Boolean, val mediaType: MediaType) {
    fun isVideoLocked(): Boolean = !blur && mediaType == MediaType.VIDEO
}
