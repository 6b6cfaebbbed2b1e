package uk.co.valroro.disciple.core.repository.posts.model.entity

import app.posts.Hashtag
import app.posts.MediaType
import app.posts.Mention
import app.viewmodel.Identifiable
import org.joda.time.DateTime
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.entity.Group

/**
 * A post as the posts feature (PostsRepository) hands it out: its text with the members and
 * hashtags that it names, whether the member liked it, whether its media are still being
 * processed, whether only subscribers may see it, its kinds of media, what the member may do with it
 * and its author. [span] is the text with
 * those spans; the post screen sets the new post's group and time.
 */
data class Post(
    override val id: String,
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
    val author: Author = Author(),
    /** Its pictures, its first video, its action button, and whether it is sponsored (the immersive wall shows them). */
    val images: List<ImageFromApi> = emptyList(),
    val video: Video? = null,
    val actionButton: ActionButton? = null,
    val sponsored: Boolean = false
) : Identifiable {
    class Author(val displayName: String = "")

    class Video(val id: Long, val image: ImageFromApi?)

    class ActionButton(val url: String?, val isExternal: Boolean)

    /** Its first picture. */
    val image: ImageFromApi? get() = images.firstOrNull()

    fun hasActionButton() = actionButton != null

    var span: CharSequence? = null
    var group: Group? = null
    var publishedAt: DateTime? = null

    fun hasGif() = MediaType.GIF in media

    fun hasVideo() = MediaType.VIDEO in media

    fun hasImage() = MediaType.IMAGE in media
}

/** One page of posts, and the address of the next page if there is one. */
class PostsResponse(val posts: MutableList<Post>, val nextPage: String?)
