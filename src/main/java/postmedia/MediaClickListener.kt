/*
 * Callback that receives the tapped media index, the full item list and its deep-link source.
 */
package postmedia

interface MediaClickListener {
    fun onMediaClicked(
        source: app.posts.DeepLinkPayload,
        items: List<app.posts.MediaItem>,
        position : Int
    )
}
