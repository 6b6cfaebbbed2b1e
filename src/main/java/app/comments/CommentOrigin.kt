package app.comments

/** Why the comments of a post open: from the post itself, its comment button, or a notification. */
enum class CommentOrigin { POST_UPDATED, COMMENT_BUTTON, NOTIFICATION, MEDIAPICKERFRAGMENT_PHOTO_CAMERA }
