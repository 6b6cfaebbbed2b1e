package comments

/** What the comments are on: a post or an article. */
enum class CommentType { POST, ARTICLE }
