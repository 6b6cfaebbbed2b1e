package postsservice

/** The backend's the wall's posts, as ServiceModule names the endpoints' interface. */
typealias PostsService = posts.PostsService
