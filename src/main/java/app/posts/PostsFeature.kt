package app.posts

import either.Either
import io.reactivex.Observable
import io.reactivex.Single
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import uk.co.valroro.disciple.core.repository.posts.model.value.SortType
import uk.co.valroro.disciple.core.repository.posts.model.value.UpdatePostRequest
import uk.co.valroro.disciple.core.repository.posts.model.value.UpdatePostResponse
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.service.posts.dto.PostRequestOptionsDto
import upload.UploadListener

/**
 * The posts feature: a wall's, the feed's or a hashtag's posts a page at a time, and a post's
 * likes, edits and creation with its media. [background] is the colour of the text's spans.
 */
interface PostsFeature {
    fun fetchWallPosts(wall: String, sortType: SortType, assetType: String, background: Int, limit: Int)
    fun hasMorePages(): Boolean
    fun loadFeed(background: Int)
    fun loadPostsWithHashtag(text: String, background: Int)
    fun likePost(postId: String, background: Int): Single<Post>
    fun unlikePost(postId: String, background: Int): Single<Post>
    fun getPost3(postId: String, background: Int): Single<Post>

    /** The immersive wall's names for the above: the posts, the errors, whether more pages wait, a group's, a hashtag's or the feed's posts. */
    fun listData(): Observable<Resource<Post>> = observePosts()

    fun errors(): Observable<BasicError> = observeErrors()

    fun hasMore(): Boolean = hasMorePages()

    fun loadGroupPosts(groupId: String, sortType: SortType, assetType: String, background: Int, hashtagId: Int)

    fun loadHashtagPosts(tag: String, background: Int) = loadPostsWithHashtag(tag, background)

    fun loadHiddenGroupPosts(background: Int) = loadFeed(background)

    /** The posts take their spans' colour as they load (each load is given it): nothing is left to colour. */
    fun applyTextColor(background: Int) = Unit

    /** A wall that shows these posts is asked to load them again; [refresh] asks it. */
    fun refreshEvents(): Observable<Unit>

    fun refresh()

    /** The post, under the name that the video player calls it by. */
    fun getPost(postId: String, background: Int): Single<Post> = getPost3(postId, background)
    fun createPost(postRequestOptionsDto: PostRequestOptionsDto, post: String, mentions: List<Long>, wall: String?,
                   uploadFiles: List<UploadMediaFile>, uploadListener: UploadListener?, group: Group?): Observable<Either<BasicError, Post>>
    fun updatePost(postId: String, request: UpdatePostRequest, background: Int): Observable<Either<BasicError, UpdatePostResponse>>
    fun getShareLink(postId: String): Single<ShareLink>
    fun observePosts(): Observable<Resource<Post>>
    fun observeErrors(): Observable<BasicError>
    fun observeUploads(): Observable<String>
    fun loadMore(background: Int)
}
