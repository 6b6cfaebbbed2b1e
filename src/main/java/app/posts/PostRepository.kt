/*
 * Declares the post operations the app relies on: loading and searching posts, poll votes,
 * notification blocks, share links, editing, creating, reporting and deleting. Most single-item
 * calls wrap their result in Either<BasicError, …>, so failures come back as values rather than
 * stream errors. The list loaders return only a Disposable and hand no posts back to the caller.
 * getPagedPosts is the one stream here that emits WallPost resources. getShareLink and createPost
 * return a Single, markPostsRead emits only a BasicError, and canPost answers synchronously.
 */
package app.posts

import either.Either
import model.CommentResult
import io.reactivex.Observable
import io.reactivex.Single
import paywall.Paywall
import resource.Resource
import io.reactivex.disposables.Disposable
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import uk.co.valroro.disciple.core.service.posts.dto.PollVoteResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.PostDto

interface PostRepository {

    /**
     * Starts a paged search within a list; the caller receives the Disposable to cancel it, not
     * the matches.
     */
    fun searchPosts(listId: String, listIdentifier: String, searchTerm: String, page: Int): Disposable
    fun getPostSummary(postSlugUrl: String): Observable<Either<BasicError, WallPost>>
    /**
     * Has the same signature as getPostSummary; both resolve a post from its slug URL.
     */
    fun getPost2(postSlugUrl: String): Observable<Either<BasicError, WallPost>>

    fun votePoll(pollId: Long): Observable<Either<BasicError, PollVoteResponseDto>>

    fun getOneFeed(): Disposable
    fun getPostsWithHashtag(hashtag: String): Disposable
    /**
     * page is nullable, so a caller may omit it.
     */
    fun getUserFeed(userId: String, page: Int?): Disposable
    fun getPagedPosts(): Observable<Resource<WallPost>>
    fun clearCache()

    fun getPostNotificationBlock(postSlugUrl: String): Observable<Either<BasicError, Boolean>>
    fun createPostNotificationBlock(postSlugUrl: String): Observable<Either<BasicError, String>>
    fun deletePostNotificationBlock(postSlugUrl: String): Observable<Either<BasicError, String>>

    fun getShareLink(postSlugUrl: String): Single<ShareLink>

    fun editPostText(postId : String, publicDescription: String): Observable<Either<BasicError, String>>
    fun getPostById(id : Long): Observable<Either<BasicError, WallPost>>
    /**
     * The stream carries only BasicError values, with no success payload.
     */
    fun markPostsRead(): Observable<BasicError>
    fun createPost(dto: PostDto, paywall: Paywall): Single<WallPost>
    fun canPost(): Boolean
    fun reportPost(report: PostReport): Observable<Either<BasicError, CommentResult>>

    /** Deletes the author's post; the answer is its id. [hashtag] is the list that it is deleted from. */
    fun deletePost(postId: String, hashtag: String): Observable<Either<BasicError, String>>
}
