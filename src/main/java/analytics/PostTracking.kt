package analytics

/** What a new post carries, as the post's tracking names it. */
object PostTracking {
    enum class MediaType { Meme, GIF, Video, Photo, None }
}
