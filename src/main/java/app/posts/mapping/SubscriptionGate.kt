/*
 * Turns one backend PostDto into the feature's Post in a single pass and keeps no state between
 * calls. Only the subscribers-only flag depends on the paywall and the injected plan mapper; every
 * other field comes from the DTO alone.
 */
package app.posts.mapping

import app.billing.SubscriptionPlanMapper2
import app.posts.Hashtag
import app.posts.MediaType
import app.posts.Mention
import images.ImageVersionMapper
import paywall.Paywall
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersion2
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import uk.co.valroro.disciple.core.service.posts.dto.PostDto
import uk.co.valroro.disciple.core.service.posts.dto.PostShareLinkResponseDto

/**
 * Makes the posts feature's Post of a post as the backend sends it: subscribers only when the
 * member's paywall holds a plan that the post requires; loading while its first image, video or
 * GIF has no versions yet.
 */
class SubscriptionGate(private val getRequiredSubscription: SubscriptionPlanMapper2) {

    /**
     * A media kind marks the post loading only when its list is non-empty and its first item has
     * no usable versions. The isNotEmpty checks are needed because on an empty list firstOrNull
     * gives null, which isNullOrEmpty would count as missing. Example: one image with no versions
     * gives true, and a post with no images, videos or GIFs gives false.
     */
    fun convert(dto: PostDto, paywall: Paywall) = with(dto) {
        // Likes, comments and shares stay allowed unless the DTO says false, so null counts as
        // allowed. Only the first video is kept, and its thumbnail becomes a single original
        // version sized by the thumbnail dimensions.
        Post(
            id = id.toString(),
            content = content,
            liked = liked,
            mentions = mentions.orEmpty().map { Mention(it.userId, it.indices) },
            hashtags = hashtags.orEmpty().map { Hashtag(it.text, it.indices) },
            isLoading = images.firstOrNull()?.versions.isNullOrEmpty() && images.isNotEmpty() ||
                videos.firstOrNull()?.versions?.lowQuality == null && videos.isNotEmpty() ||
                gifs.firstOrNull()?.webp?.versions.isNullOrEmpty() && gifs.isNotEmpty(),
            subscriberOnly = getRequiredSubscription.filterSubscriptionPlans(paywall, dto).isNotEmpty(),
            media = listOfNotNull(MediaType.IMAGE.takeIf { images.isNotEmpty() }, MediaType.GIF.takeIf { gifs.isNotEmpty() }, MediaType.VIDEO.takeIf { videos.isNotEmpty() }),
            likeable = likeable != false, commentable = commentable != false, shareable = shareable != false,
            author = Post.Author(author.displayName.orEmpty()),
            images = images.map { ImageFromApi(it.id.toString(), ImageVersions2(ImageVersionMapper.toVersions(it.versions))) },
            video = videos.firstOrNull()?.let { video ->
                Post.Video(video.id, video.thumbnailUrl?.let { ImageFromApi(video.id.toString(), ImageVersions2(mapOf("original" to ImageVersion2(it, video.thumbnailDimensions.width, video.thumbnailDimensions.height)))) })
            },
            actionButton = actionButton?.let { Post.ActionButton(it.url, isExternal = false) },
            sponsored = sponsored
        )
    }

    fun convertShareLink(dto: PostShareLinkResponseDto.PostShareLinkDto) = ShareLink(dto.url)
}
