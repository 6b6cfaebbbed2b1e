package uk.co.valroro.disciple.core.repository.article.model

import com.google.gson.annotations.SerializedName
import uk.co.valroro.disciple.core.kernel.model.value.PostImage

/** An article of the archive: its name, its likes and comments, and its file (its page's addresses, what it allows). */
data class ArticleAsset(
    val id: Long,
    val name: String,
    @SerializedName("likes_count") val likesCount: Int = 0,
    @SerializedName("comments_count") val commentsCount: Int = 0,
    /** Whether the member likes it. */
    val liked: Boolean = false,
    val file: PostImage? = null
)
