package comments

/** The comments of posts and articles. The comments screen is not in the build yet, and nothing asks it for anything. */
interface CommentsRepositoryV2
