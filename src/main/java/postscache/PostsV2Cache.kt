package postscache

import app.posts.WallPost

/** The posts as last loaded or changed, by id, shared by the walls and the comments. */
class PostsV2Cache {
    private val posts = mutableMapOf<String, WallPost>()

    @Synchronized
    fun get(id: String?): WallPost? = id?.let(posts::get)

    @Synchronized
    fun put(post: WallPost) {
        posts[post.id] = post
    }

    /** Keeps the post, where there is one. */
    fun cache(post: WallPost?) = post?.let(::put)

    fun getPost(id: String?): WallPost? = get(id)

    fun find(id: String?): WallPost? = get(id)

    @Synchronized
    fun remove(id: String) = posts.remove(id)

    @Synchronized
    fun clear() = posts.clear()
}
