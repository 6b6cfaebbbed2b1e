package app.wall.immersive

import androidx.recyclerview.widget.DiffUtil
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post

/** A page of a post on the immersive wall: its header, one of its pictures, its video, or the page its button opens. */
sealed class ImmersiveItem {
    abstract val id: String

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ImmersiveItem>() {
            override fun areItemsTheSame(oldItem: ImmersiveItem, newItem: ImmersiveItem) = oldItem.javaClass == newItem.javaClass && oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: ImmersiveItem, newItem: ImmersiveItem) = oldItem == newItem
        }
    }
}

/** The post's text over its picture; only a locked notice when the member may not see the post ([shouldShowContent] false). */
data class HeaderItem(override val id: String, val content: String?, val image: ImageFromApi?, val hasVideo: Boolean, val shouldShowContent: Boolean) : ImmersiveItem()

data class ImageItem(override val id: String, val image: ImageFromApi) : ImmersiveItem()

data class VideoItem(override val id: String, val video: Post.Video?) : ImmersiveItem()

/** The address that the post's button opens, the post's group, and whether it opens outside the app. */
data class WebItem(override val id: String, val url: String?, val groupName: String?, val notExternal: Boolean, val sponsored: Boolean, val isExternal: Boolean) : ImmersiveItem()
