package app.model

/** Whether the member may comment under the post the comments screen shows, by the post's key for it. */
class CommentState private constructor(val key: String?) {
    val open: Boolean get() = key != CLOSED

    companion object {
        const val CLOSED = "closed"
        fun from(key: String?) = CommentState(key)
    }
}
