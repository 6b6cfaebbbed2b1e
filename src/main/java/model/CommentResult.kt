package model

/** The backend's answer to a report of a post or comment, or to a comment: what it says back. */
class CommentResult(val message: String? = null)
