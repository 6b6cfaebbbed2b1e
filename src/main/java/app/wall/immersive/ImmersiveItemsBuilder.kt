/*
 * Turns one Post into the ordered item list of the immersive adapter: a header always comes first,
 * and body items follow only when the post may be shown. Body items come from the first matching
 * case: action button, then images without video, then video.
 */
package app.wall.immersive

import android.app.Application
import images.ImageLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import app.subscription.SubscriptionRepository
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post

class ImmersiveItemsBuilder(val application: Application, private val subscriptionRepository: SubscriptionRepository) {

    fun buildItems(post: Post): List<ImmersiveItem> {
        // True when the post is not subscriber-only or the user is subscribed; otherwise only the
        // header, marked as hiding content, is returned.
        val shouldDisplay = !post.subscriberOnly || subscriptionRepository.isSubscribed
        val items: MutableList<ImmersiveItem> = arrayListOf(
            createHeaderItem(
                post,
                shouldDisplay
            )
        )

        if (!shouldDisplay) return items

        // A null button or null isExternal counts as not external, so the two flags passed are
        // always opposite.
        if (post.hasActionButton()) {
            items.add(
                WebItem(
                    post.id,
                    post.actionButton?.url,
                    post.group?.name,
                    !(post.actionButton?.isExternal ?: false),
                    post.sponsored,
                    post.actionButton?.isExternal ?: false
                )
            )
        } else if (post.hasImage() && !post.hasVideo()) {
            // Load only 3 + header
            val limit = if (post.images.size <= 4) post.images.size else 4
            // Index 0 is skipped: 6 images give limit 4 and items for indices 1 to 3, 2 images
            // give one item, 1 image gives none.
            for (index in 1 until limit) {
                val image = post.images[index]
                preloadImage(image)
                items.add(ImageItem(post.id, image))
            }
        } else if (post.hasVideo()) {
            post.video?.let { video ->
                items.add(VideoItem(post.id, video))
            }
        }

        return items
    }

    /**
     * Warms Glide's disk cache with the source data of the version chosen for the screen's target
     * size, using the original size for any unknown dimension; a version without a base URL is
     * skipped.
     */
    fun preloadImage(image: ImageFromApi) {
        val targetSize = ImageLoader.getTargetSize(application)
        val version = ImageLoader.selectVersion(application, image.versions, targetSize)
        version?.baseUrl?.let {
            Glide.with(application)
                .load(it)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .preload(version.width ?: com.bumptech.glide.request.target.Target.SIZE_ORIGINAL, version.height ?: com.bumptech.glide.request.target.Target.SIZE_ORIGINAL)
        }
    }

    /**
     * Video posts fall back to the video's own image when the post has none.
     */
    fun createHeaderItem(post: Post, shouldShowContent: Boolean) =
        HeaderItem(
            post.id,
            post.content,
            if (post.hasVideo()) post.image ?: post.video?.image else post.image,
            hasVideo = post.hasVideo(),
            shouldShowContent
        )
}
