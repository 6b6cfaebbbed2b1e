package tj

/** The comment as the backend gives it (comments.Comment), under the name that the comment row reads. */
typealias CommentData = comments.Comment
