/*
 * Holds the media of one post or comment and exposes it as a MediaState in LiveData. setPost and
 * setComment both go through updateItems, which replaces the list and the source and then rebuilds
 * the state. Item taps are forwarded to the listener together with that same list and source.
 */
package postmedia

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import comments.Comment
import media.MediaData
import media.MediaViewModel

class PostMediaStore(private var listener: MediaClickListener? = null) {
    private val state = MutableLiveData<MediaState>()
    private val items = mutableListOf<app.posts.MediaItem>()
    private var source: app.posts.DeepLinkPayload = app.posts.DeepLinkPayload()

    /**
     * blur follows hasPlans, so every item of a post with required plans is blurred. Comments
     * always pass false.
     */
    private fun buildState(hasPlans: Boolean): MediaState =
        MediaState(items.map {
            MediaViewModel(
                MediaData(
                    url = it.url,
                    blur = hasPlans,
                    mediaType = it.mediaType
                )
            )
        })

    /**
     * Positions at or past the list size are ignored, for example a tap that arrives after the
     * list has shrunk.
     */
    fun onItemClicked(position : Int) {
        if (position < items.size) {
            listener?.onMediaClicked(source, items, position)
        }
    }

    /**
     * Assigns state.value directly, so LiveData requires this to run on the main thread.
     */
    fun updateItems(
        media: List<app.posts.MediaItem>,
        hasPlans: Boolean,
        source: app.posts.DeepLinkPayload
    ) {
        items.clear()
        items.addAll(media)
        this.source = source
        state.value = buildState(hasPlans)
    }

    fun setComment(comment: Comment) {
        updateItems(
            comment.media,
            false,
            app.posts.DeepLinkPayload()
        )
    }

    fun setPost(post: app.posts.WallPost) {
        updateItems(
            post.media,
            post.hasRequiredPlans(),
            post.imageLink
        )
    }

    /**
     * Assignment is skipped when the new state equals the current one, so observers are not
     * notified of an unchanged state.
     */
    fun setState(value: MediaState) {
        if (value != state.value)
            state.value = value
    }

    fun getState(): LiveData<MediaState> = state

    fun getItemCount(): Int = items.size

    /**
     * Rebuilds the state from the current items using the post's plan flag, and leaves the items
     * and source unchanged.
     */
    fun refreshState(post: app.posts.WallPost) = setState(buildState(post.hasRequiredPlans()))
}
