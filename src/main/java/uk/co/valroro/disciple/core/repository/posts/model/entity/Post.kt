package uk.co.valroro.disciple.core.repository.posts.model.entity

import app.posts.Hashtag
import app.posts.Mention

/**
 * A post as the posts feature (PostsRepository) hands it out: its text with the members and
 * hashtags that it names, whether the member liked it, whether its media are still being
 * processed, and whether only subscribers may see it. [span] is the text with those spans.
 */
data class Post(
    val id: String,
    val content: String?,
    val liked: Boolean,
    val mentions: List<Mention>,
    val hashtags: List<Hashtag>,
    val isLoading: Boolean,
    val subscriberOnly: Boolean
) {
    var span: CharSequence? = null
}

/** One page of posts, and the address of the next page if there is one. */
class PostsResponse(val posts: MutableList<Post>, val nextPage: String?)
