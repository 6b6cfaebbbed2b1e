package app.posts

/** What the post allows under it: comments (closed or not), replies to them, and likes on them. */
data class PostSettings(val commentsClosed: Boolean, val repliesEnabled: Boolean = true, val commentOptions: Boolean = true)

/** The post's settings, from whether it may be commented. */
val WallPost.settings: PostSettings get() = PostSettings(commentsClosed = !metadata.commentable)
