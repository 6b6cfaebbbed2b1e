package app.comments.input

import images.ImageLoader
import uk.co.valroro.disciple.core.kernel.model.value.Badge

/** What a comment row shows of its replies: none, a link to one or more, or a spinner while they load. */
enum class RepliesVisibility { NONE, SHOW_ONE_REPLY, SHOW_REPLIES, SHOW_MORE_REPLIES, LOADER }

/** The row's names for the replies' visibility. */
typealias Reply = RepliesVisibility
typealias CommentLoadState = RepliesVisibility

/** The comment row's state (CommentViewModel.setState): what CommentWidget shows. */
typealias CommentData = Comment

/**
 * One comment row's state: its author, text, date, likes and replies. [likeInProgress] is set while
 * the member's like is on its way; [prevPageCount] is the number of replies its link names.
 */
data class Comment(
    val id: String,
    val urn: String,
    val level: Int,
    val avatarFallback: ImageLoader.ContentKind,
    val name: String,
    val kind: String,
    val authorId: Long,
    val avatarUrl: String?,
    val text: String,
    val date: String,
    val likeCount: Int,
    @get:JvmName("likedByMember") val isLiked: Boolean,
    val likeInProgress: Boolean,
    val replyState: RepliesVisibility,
    val prevPageCount: Int,
    val likesEnabled: Boolean,
    val canReply: Boolean,
    val isVerified: Boolean,
    val replyToId: String?,
    val showBadges: Boolean = false,
    val badges: List<Badge>? = null
) {
    fun authorName() = name
    fun numericId() = id.toLongOrNull() ?: -1L
    fun repliesVisibility() = replyState
    fun avatarUrl() = avatarUrl
    fun likesCount() = likeCount
    fun isLiked() = isLiked
    fun isApproved() = likeInProgress
    fun toBuilder() = Builder(this)

    /** A copy with other likes or replies' visibility. */
    class Builder(private var comment: Comment) {
        fun withLikes(likeCount: Int, liked: Boolean, inProgress: Boolean) = apply { comment = comment.copy(likeCount = likeCount, isLiked = liked, likeInProgress = inProgress) }
        fun withRepliesVisibility(state: RepliesVisibility) = apply { comment = comment.copy(replyState = state) }
        fun build() = comment
    }
}

/** The row above the first comment shown that loads the comments before it. */
class ReplyThread(private val controller: ReplyThreadController, val count: Int) : app.viewmodel.Identifiable {
    override val id: String get() = "PREVIOUS_COMMENTS"
    val loadingState = androidx.lifecycle.MutableLiveData(false)

    fun update() {
        loadingState.value = false
    }

    fun requestMore() {
        if (loadingState.value == true) return
        loadingState.value = true
        controller.onThreadRequested(this)
    }
}
