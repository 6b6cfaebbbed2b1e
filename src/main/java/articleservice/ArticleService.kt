package articleservice

/** The backend's articles. Nothing in the build calls it yet. */
interface ArticleService
