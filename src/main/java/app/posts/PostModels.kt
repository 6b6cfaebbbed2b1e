package app.posts

import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import org.joda.time.DateTime

/** A post's place and counts: its wall and group, whether it can be liked, commented and shared. */
data class PostInfo(
    val wall: String,
    val edited: Boolean,
    val exclusive: Boolean,
    val publishedAt: String?,
    val publicUrl: String,
    val sponsored: Boolean,
    val liked: Boolean,
    val likeable: Boolean,
    val likesCount: Int,
    val commentable: Boolean,
    val commentsCount: Int,
    val shareLinksCount: Int,
    val shareable: Boolean,
    val reported: Boolean,
    val groupKey: String?,
    val groupName: String?
)

/** A post's text with the hashtags and mentions in it (each at its [start, end) indices). */
data class PostContent(val content: String?, val edited: Boolean, val hashTags: List<Hashtag>, val mentions: List<Mention>) {
    fun text() = content
}

data class Hashtag(val text: String, val indices: List<Int>)

data class Mention(val userId: Long, val indices: List<Int>)

data class Author(val id: String, val displayName: String, val verified: Boolean, val avatar: ImageFromApi?)

/** The button under a post: a link, or the product that it sells. */
data class ActionButton(val id: Long, val text: String, val url: String, val secret: Boolean, val productName: String?)

/** A web page that a post links to, with what the page says of itself. */
data class ExternalLink(
    val canonicalUrl: String?,
    val url: String,
    val type: String,
    val imageUrl: String,
    val title: String,
    val siteName: String,
    val description: String
)

/** Where a post's image leads, and whether that link opens in the app's own web view (the backend's "shareable"). */
data class DeepLinkPayload(val url: String? = null, val params: Boolean = false)

/** A picture, gif or video of a post, at the size that the wall shows it. */
data class MediaItem(val id: String, val mediaType: MediaType, val url: String, val width: Int?, val height: Int?) {
    /** What the video player opens a video by: its id (the player asks the backend where it plays). */
    fun videoUrl() = id

    /** The comments' names: the kind, and the picture that stands for a video. */
    val type: MediaType get() = mediaType
    val thumbnailUrl: String get() = url
}

/** A post's poll: its questions with their votes, and when it ends. */
data class Poll(
    val id: Long,
    val endsAt: String?,
    val resultsHiddenUntilFinished: Boolean,
    val resultsHiddenUntilVoted: Boolean,
    val questions: List<PollQuestion>
) {
    val isFinished: Boolean get() = endsAt?.let { DateTime.parse(it).isBeforeNow } ?: false

    fun hasVoted(): Boolean = questions.any { it.voted }
}

data class PollQuestion(val id: Long, val content: String, val voted: Boolean, val votesCount: Int)

typealias MediaItem2 = MediaItem

typealias ExternalLink2 = ExternalLink

typealias Poll2 = Poll
