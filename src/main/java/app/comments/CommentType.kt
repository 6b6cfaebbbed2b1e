package app.comments

/** What the comments are on, under the comments' view model's package. */
typealias CommentType = comments.CommentType
