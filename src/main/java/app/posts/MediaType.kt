package app.posts

/** What a post's media item is. */
enum class MediaType { IMAGE, VIDEO, GIF }
