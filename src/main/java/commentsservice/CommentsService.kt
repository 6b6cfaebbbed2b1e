package commentsservice

/** The backend's posts' and articles' comments. Nothing in the build calls it yet. */
interface CommentsService
