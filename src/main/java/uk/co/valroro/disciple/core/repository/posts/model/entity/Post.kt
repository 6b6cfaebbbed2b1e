package uk.co.valroro.disciple.core.repository.posts.model.entity

import app.posts.Hashtag
import app.posts.MediaType
import app.posts.Mention
import org.joda.time.DateTime
import uk.co.valroro.disciple.core.kernel.model.entity.Group

/**
 * A post as the posts feature (PostsRepository) hands it out: its text with the members and
 * hashtags that it names, whether the member liked it, whether its media are still being
 * processed, whether only subscribers may see it, its kinds of media, what the member may do with it
 * and its author. [span] is the text with
 * those spans; the post screen sets the new post's group and time.
 */
data class Post(
    val id: String,
    var content: String?,
    val liked: Boolean,
    val mentions: List<Mention>,
    val hashtags: List<Hashtag>,
    val isLoading: Boolean,
    val subscriberOnly: Boolean,
    val media: List<MediaType> = emptyList(),
    /** What the member may do with it, and who wrote it (the video player's share text names them). */
    val likeable: Boolean = true,
    val commentable: Boolean = true,
    val shareable: Boolean = true,
    val author: Author = Author()
) {
    class Author(val displayName: String = "")

    var span: CharSequence? = null
    var group: Group? = null
    var publishedAt: DateTime? = null

    fun hasGif() = MediaType.GIF in media

    fun hasVideo() = MediaType.VIDEO in media

    fun hasImage() = MediaType.IMAGE in media
}

/** One page of posts, and the address of the next page if there is one. */
class PostsResponse(val posts: MutableList<Post>, val nextPage: String?)
