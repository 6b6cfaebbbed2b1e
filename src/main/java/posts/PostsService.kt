package posts

/** The backend's posts. */
interface PostsService
