package comments

/** The comments list as the comments screen renders it. */
typealias CommentState = app.comments.CommentsState
