/*
 * Converts post DTOs from the service layer into the WallPost models the wall shows, and pulls
 * post and poll-question ids out of a batch of posts. mapPost is the entry point: it hands each
 * part of a post to a private mapper and asks the injected subscription mapper which plans the
 * paywall requires. Image and gif renditions are picked by the injected selectImage function with
 * a 1024 target, giving one rendition per media item. Missing DTO fields become empty strings,
 * empty lists, null or default flags, so callers never see the DTO's nullable shape.
 */
package app.posts.mapping

import app.billing.SubscriptionPlanMapper2
import app.posts.ActionButton
import app.posts.Author
import app.posts.DeepLinkPayload
import app.posts.ExternalLink
import app.posts.Hashtag
import app.posts.MediaItem
import app.posts.MediaType
import app.posts.Mention
import app.posts.Poll
import app.posts.PollQuestion
import app.posts.PostContent
import app.posts.PostInfo
import app.posts.WallPost
import images.ImageVersionMapper
import paywall.Paywall
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersion2
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.disciple.core.service.common.CommonImageVersionsDto
import uk.co.valroro.disciple.core.service.posts.dto.PostDto
import uk.co.valroro.disciple.core.service.posts.dto.WallGifDto

/**
 * selectImage takes an item's full version set and a float target, and returns one version or null
 * when none fits.
 */
class PostMapper(
    private val getRequiredSubscription: SubscriptionPlanMapper2,
    private val selectImage: (ImageVersions2, Float) -> ImageVersion2?
) {

    /**
     * Posts without an id are dropped, so the result can be shorter than the input and its
     * positions need not line up with the posts.
     */
    fun collectPostIds(posts: List<PostDto>): List<Long> {
        return posts.map { it.id }.filterNotNull()
    }

    fun collectQuestionIds(posts: List<PostDto>): List<Long> {
        // Posts without a poll add nothing. Question ids from all posts are flattened in post
        // order, and duplicates are kept.
        return posts.flatMap { (it.poll?.questions ?: emptyList()) }.map { it.id }
    }

    /**
     * isLoading comes from hasMedia, so a post is flagged as loading while its first media item
     * still lacks renditions. imageLink is treated as not shareable when the post has no links or
     * no image.
     */
    fun mapPost(post: PostDto, paywall: Paywall): WallPost = WallPost(
        id = post.id.toString(),
        metadata = mapPostInfo(post),
        paragraph = mapContentTags(post),
        author = mapAuthor(post),
        buttons = mapActionButtons(post),
        links = mapExternalLinks(post),
        imageLink = DeepLinkPayload(post.links?.image?.url, post.links?.image?.shareable ?: false),
        requiredPlans = getRequiredSubscription.filterSubscriptionPlans(paywall, post),
        media = mapMedia(post),
        poll = mapPoll(post),
        isLoading = hasMedia(post)
    )

    fun mapMedia(post: PostDto): List<MediaItem> {
        val mediaItems = mutableListOf<MediaItem>()

        // Images are added first, then gifs, then videos, so the list is grouped by type. When
        // selectImage returns null, the url becomes an empty string and width and height stay
        // null.
        mediaItems.addAll(post.images.map { mapImage(it).run { selectImage(versions, 1024f).let { version ->
            MediaItem(id = id, mediaType = MediaType.IMAGE, url = version?.baseUrl.orEmpty(), width = version?.width, height = version?.height)
        } } })

        // mapGif reads the webp versions and gives every gif the id "0", so gif items can't be
        // told apart by id.
        mediaItems.addAll(post.gifs.map { mapGif(it).run { selectImage(versions, 1024f).let { version ->
            MediaItem(id = id, mediaType = MediaType.GIF, url = version?.baseUrl.orEmpty(), width = version?.width, height = version?.height)
        } } })

        mediaItems.addAll(post.videos.map {
            // Videos skip selectImage and use their thumbnail url and dimensions directly.
            MediaItem(id = it.id.toString(), mediaType = MediaType.VIDEO, url = it.thumbnailUrl.orEmpty(), width = it.thumbnailDimensions.width, height = it.thumbnailDimensions.height) }
        )

        return mediaItems
    }

    private fun mapPoll(post: PostDto): Poll? = post.poll?.let {
        Poll(
            it.id, it.endsAt, it.resultsHiddenUntilFinished, it.resultsHiddenUntilVoted,
            it.questions.map { q -> PollQuestion(q.id, q.content, q.voted, q.votesCount) }
        )
    }

    fun mapImage(it: CommonImageVersionsDto) = ImageFromApi(it.id.toString(), ImageVersions2(ImageVersionMapper.toVersions(it.versions)))

    fun mapGif(dto: WallGifDto) = ImageFromApi("0", ImageVersions2(ImageVersionMapper.toVersions(dto.webp.versions)))

    // True when the first image, video or gif has no versions available yet.
    private fun hasMedia(post: PostDto): Boolean {
        val images = (post.images.isNotEmpty() && post.images[0].versions.isNullOrEmpty())
        // For videos only the low-quality rendition is checked. A missing higher rendition does
        // not count as loading.
        val videos = (post.videos.isNotEmpty() && post.videos[0].versions.lowQuality == null)
        val gifs = (post.gifs.isNotEmpty() && post.gifs[0].webp.versions.isNullOrEmpty())
        return images || videos || gifs
    }

    private fun mapAuthor(post: PostDto): Author = with(post) {
        Author(author.id.toString(), author.displayName.orEmpty(), author.verified, author.avatar?.let { mapImage(it) })
    }

    /**
     * A post yields at most one button, and yields an empty list when actionButton is null.
     */
    private fun mapActionButtons(post: PostDto): List<ActionButton> = post.actionButton?.let {
        listOf(it.run {
            ActionButton(id, text, url, secret, productName)
        })
    } ?: emptyList()

    private fun mapExternalLinks(post: PostDto): List<ExternalLink> =
        post.externalLinks?.map {
            with(it) {
                ExternalLink(
                    canonicalUrl,
                    ogMetadata.url ?: canonicalUrl.orEmpty(),
                    ogMetadata.type.orEmpty(),
                    ogMetadata.imageUrl.orEmpty(),
                    ogMetadata.title.orEmpty(),
                    ogMetadata.siteName.orEmpty(),
                    ogMetadata.description.orEmpty()
                )
            }
        } ?: emptyList()

    /**
     * reported always starts as false here, whatever the DTO holds. likeable, commentable and
     * shareable default to true when absent.
     */
    private fun mapPostInfo(post: PostDto): PostInfo = with(post) {
        PostInfo(
            wall = wall.orEmpty(),
            edited = edited, exclusive = exclusive,
            publishedAt = publishedAt, publicUrl = publicUrl.orEmpty(),
            sponsored = sponsored, liked = liked,
            likeable = likeable ?: true, likesCount = likesCount,
            commentable = commentable ?: true, commentsCount = commentsCount,
            shareLinksCount = shareLinksCount, shareable = shareable ?: true,
            reported = false, groupKey = group?.key, groupName = group?.name
        )
    }

    private fun mapContentTags(post: PostDto): PostContent = with(post) {
        PostContent(
            content = content,
            edited = edited,
            hashTags = hashtags?.map { Hashtag(it.text, it.indices) } ?: emptyList(),
            mentions = mentions?.map { Mention(it.userId, it.indices) } ?: emptyList()
        )
    }

}
