package comments

import app.posts.MediaItem

/** A comment on a post, with the pictures and videos attached to it. */
class Comment(val media: List<MediaItem> = emptyList())
