package app.posts

import paging.EndlessManager
import resource.Resource
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post
import uk.co.valroro.disciple.core.repository.posts.model.entity.PostsResponse
import uk.co.valroro.disciple.core.repository.posts.model.value.SortType

/** Puts a loaded page of posts into [manager]: after the pages before it for a next page, else in their place. */
internal class PostsObserver(
    wall: String?,
    sortType: SortType?,
    repository: PostsRepository,
    assetType: String?,
    isOneFeed: Boolean,
    private val isNextPage: Boolean,
    private val manager: EndlessManager<Post>
) : (PostsResponse) -> Unit {
    override fun invoke(response: PostsResponse) = manager.addPage(response.posts, response.nextPage, isNextPage)
}

/**
 * Loads a wall's pages into [relay] until it holds more than [limit] posts or the wall has no
 * more, then shows them all as the repository's posts.
 */
internal class WallPageObserver(
    private val limit: Int,
    private val relay: EndlessManager<Post>,
    private val repository: PostsRepository,
    private val background: Int
) : (Resource<Post>) -> Unit {
    override fun invoke(resource: Resource<Post>) {
        if (resource is Resource.Loading) return
        if (resource !is Resource.Error && resource.data.size <= limit && relay.nextPageToken() != null) repository.nextPage(background, relay)
        else repository.showPages(resource.data, relay.nextPageToken())
    }
}
