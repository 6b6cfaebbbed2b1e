/*
 * Callback that receives the media a user tapped.
 */
package media

interface MediaClickListener {
    fun onMediaClick(mediaData: MediaData)
}
