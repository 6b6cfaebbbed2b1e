package content

/** A post to edit: its id, its group, its text, its place in the list and where its menu was opened. */
data class PostInfo(val id: String, val groupKey: String?, val text: String, val position: Int, val anchor: IntArray?)

/** A post's video to play, and whether the member needs a plan to see it. */
data class VideoInfo(val postId: String, val url: String?, val hasRequiredPlans: Boolean)
