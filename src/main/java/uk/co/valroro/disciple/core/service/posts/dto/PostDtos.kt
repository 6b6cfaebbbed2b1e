/*
 * Holds the classes that Gson reads posts, pages of posts, polls, likes, votes and share links
 * into, and the bodies sent to create a post. Where every constructor parameter has a default,
 * Kotlin gives the class a no-argument constructor, so Gson can build it and any key absent from
 * the JSON keeps its default. The only fields that can be set after construction are the vars:
 * liked, voted, wall and mediaType.
 */
package uk.co.valroro.disciple.core.service.posts.dto

import app.billing.SubscriptionRestrictionsDto
import com.google.gson.annotations.SerializedName
import uk.co.valroro.disciple.core.service.common.CommonImageVersionsDto

/** A post as the backend sends it. Likes and votes are marked on it once they are looked up. */
class PostDto(
    val id: Long = 0,
    val content: String? = null,
    val wall: String? = null,
    val edited: Boolean = false,
    val exclusive: Boolean = false,
    @SerializedName("published_at") val publishedAt: String? = null,
    @SerializedName("public_url") val publicUrl: String? = null,
    val sponsored: Boolean = false,
    var liked: Boolean = false,
    val likeable: Boolean? = null,
    @SerializedName("likes_count") val likesCount: Int = 0,
    val commentable: Boolean? = null,
    @SerializedName("comments_count") val commentsCount: Int = 0,
    @SerializedName("share_links_count") val shareLinksCount: Int = 0,
    val shareable: Boolean? = null,
    @SerializedName("subscriber_only") val subscriberOnly: Boolean = false,
    val group: PostGroupDto? = null,
    val author: PostAuthorDto = PostAuthorDto(),
    val images: List<CommonImageVersionsDto> = emptyList(),
    val gifs: List<WallGifDto> = emptyList(),
    val videos: List<VideoDto> = emptyList(),
    val poll: PollDto? = null,
    val links: PostLinksDto? = null,
    @SerializedName("action_button") val actionButton: ActionButtonDto? = null,
    @SerializedName("external_links") val externalLinks: List<ExternalLinkDto>? = null,
    val hashtags: List<HashtagDto>? = null,
    val mentions: List<MentionDto>? = null,
    @SerializedName("subscription_plan_restrictions")
    override val subscriptionPlanRestrictions: List<SubscriptionRestrictionsDto.PlanRestrictionDto>? = null
) : SubscriptionRestrictionsDto

class PostGroupDto(val key: String? = null, val name: String? = null)

class PostAuthorDto(
    val id: Long = 0,
    @SerializedName("display_name") val displayName: String? = null,
    val verified: Boolean = false,
    val avatar: CommonImageVersionsDto? = null
)

class WallGifDto(val webp: CommonImageVersionsDto = CommonImageVersionsDto())

/**
 * A video on a post: its thumbnail with its size, and the address of each version; the nested
 * objects default to new ones whose fields are null, so a missing key needs a null check only on
 * those fields.
 */
class VideoDto(
    val id: Long = 0,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("thumbnail_dimensions") val thumbnailDimensions: DimensionsDto = DimensionsDto(),
    val versions: VideoVersionsDto = VideoVersionsDto()
) {
    class DimensionsDto(val width: Int? = null, val height: Int? = null)
    /**
     * Only the low-quality address is read; it is null when the backend gives none.
     */
    class VideoVersionsDto(@SerializedName("low_quality") val lowQuality: String? = null)
}

/**
 * ends_at stays a string here; the two flags say when results may be shown: only after the poll
 * ends, or only after the member has voted.
 */
class PollDto(
    val id: Long = 0,
    @SerializedName("ends_at") val endsAt: String? = null,
    @SerializedName("results_hidden_until_finished") val resultsHiddenUntilFinished: Boolean = false,
    @SerializedName("results_hidden_until_voted") val resultsHiddenUntilVoted: Boolean = false,
    val questions: List<QuestionDto> = emptyList()
)

/**
 * One answer of a poll: votesCount counts every vote for it, and voted, settable after reading,
 * marks the member's own choice.
 */
class QuestionDto(
    val id: Long = 0,
    val content: String = "",
    var voted: Boolean = false,
    @SerializedName("votes_count") val votesCount: Int = 0
)

class PostLinksDto(val image: ImageLinkDto? = null) {
    class ImageLinkDto(val url: String? = null, val shareable: Boolean = false)
}

/**
 * The post's button: its text and the url it opens.
 */
class ActionButtonDto(
    val id: Long = 0,
    val text: String = "",
    val url: String = "",
    val secret: Boolean = false,
    @SerializedName("product_name") val productName: String? = null
)

/**
 * A link in the post with its Open Graph data; an absent og_metadata gives an OgMetadataDto whose
 * fields are all null.
 */
class ExternalLinkDto(
    @SerializedName("canonical_url") val canonicalUrl: String? = null,
    @SerializedName("og_metadata") val ogMetadata: OgMetadataDto = OgMetadataDto()
) {
    class OgMetadataDto(
        val url: String? = null,
        val type: String? = null,
        @SerializedName("image_url") val imageUrl: String? = null,
        val title: String? = null,
        @SerializedName("site_name") val siteName: String? = null,
        val description: String? = null
    ) {
        /** The comment composer's name for [imageUrl]. */
        val image: String? get() = imageUrl
    }
}

/**
 * A hashtag's text with its indices, which are an empty list when absent.
 */
class HashtagDto(val text: String = "", val indices: List<Int> = emptyList())

class MentionDto(@SerializedName("user_id") val userId: Long = 0, val indices: List<Int> = emptyList())

/** A page of posts; meta.next names the next page, if there is one, and whether the member may post there. */
class PostsResponseDto(val posts: List<PostDto> = emptyList(), val meta: MetaDto = MetaDto()) {
    class MetaDto(val next: String? = null, @SerializedName("can_post") val canPost: Boolean = false)
}

class PostResponseDto(val post: PostDto = PostDto())

/**
 * Options of a new post; wall and mediaType are vars so they can be filled in after the rest, and
 * a null mediaType is left out of the JSON under Gson's default settings.
 */
class PostRequestOptionsDto(
    var wall: String = "",
    @SerializedName("subscriber_only") val subscriberOnly: Boolean = false,
    @SerializedName("sharing_disabled") val sharingDisabled: Boolean = false,
    val exclusive: Boolean = false,
    @SerializedName("media_type") var mediaType: MediaType? = null
) {
    /** What the post carries: a video (a live stream or a recording), or nothing to wait for. */
    enum class MediaType { None, Video }
}

/**
 * The body that creates a post: mentions as ids, and images and videos as strings, both empty
 * unless given; a null link is left out under Gson's defaults.
 */
class CreatePostRequestDto(
    val content: String?,
    val options: PostRequestOptionsDto,
    val mentions: List<Long>,
    val images: List<String> = emptyList(),
    val videos: List<String> = emptyList(),
    val link: String? = null
)

class CreatePostResponseDto(val post: PostDto = PostDto())

class LikeableDto(@SerializedName("likeable_id") val likeableId: Long = 0)

class LikesResponseDto(val likes: List<LikeableDto> = emptyList())

class VoteDto(@SerializedName("question_id") val questionId: Long = 0)

class VotesResponseDto(val votes: List<VoteDto> = emptyList())

/** The poll with its votes as they stand after the member's vote. */
class PollVoteResponseDto(val poll: PollDto = PollDto())

/**
 * A post's share link; a missing key gives an empty url rather than null.
 */
class PostShareLinkResponseDto(@SerializedName("post_share_link") val postShareLink: PostShareLinkDto = PostShareLinkDto()) {
    class PostShareLinkDto(val url: String = "")
}
