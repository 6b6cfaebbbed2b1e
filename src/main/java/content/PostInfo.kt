package content

/** A post to edit: its id, its group, its text, the members that it mentions and where its menu was opened. */
data class PostInfo(val id: String, val title: String?, val text: String, val media: List<Long>, val size: IntArray)

/** A post's video to play: [title] is the post's id, [id] whether the member needs a plan to see it. */
data class VideoInfo(val title: String, val url: String?, val id: Boolean)
