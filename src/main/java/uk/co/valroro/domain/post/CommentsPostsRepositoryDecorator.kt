/*
 * Wraps the fragment's PostRepository so the comments screen can pass it wherever a PostRepository
 * is expected. Like and unlike re-read the fragment's repository and add a side effect that
 * mirrors the liked state into the fragment's commentsRepository. Every other method returns the
 * captured delegate's result unchanged. The fragment's injected fields must be set before
 * construction, because delegate is read in the initializer.
 */
package uk.co.valroro.domain.post

import paywall.Paywall
import either.Either
import either.Either.Right
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import app.posts.PostRepository
import posts.ReportPostRequest
import app.posts.WallPost
import model.CommentResult
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import uk.co.valroro.disciple.core.service.posts.dto.PollVoteResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.PostDto

/**
 * Forwards everything to the fragment's posts repository. After a like or unlike call
 * emits a success, the liked state of the post is also stored in the comments repository.
 */
class CommentsPostsRepositoryDecorator(v: CommentsFragmentV2) : PostRepository {
    /**
     * Kept so that postsRepository and commentsRepository are reached through the fragment at call
     * time.
     */
    val fragment = v
    /**
     * Read once at construction; the lateinit field throws UninitializedPropertyAccessException if
     * injection has not yet run.
     */
    val delegate = v.postsRepository

    /**
     * Reads fragment.postsRepository on each call instead of the captured delegate. doOnNext runs
     * for every emitted Either, and it runs before downstream subscribers see the value.
     */
    override fun deleteLike(postId: String): Observable<Either<BasicError, WallPost>> {
        // Left results pass through with no side effect. A Right for post "42" calls
        // setLiked("42", false) before subscribers see it.
        return fragment.postsRepository.deleteLike(postId).doOnNext {
            if (it is Right) onLikeDeleted(
                fragment, postId
            )
        }
    }

    override fun createLike(postId: String): Observable<Either<BasicError, WallPost>> {
        // A Right stores liked as true for the post; a Left leaves the comments repository
        // untouched.
        return fragment.postsRepository.createLike(postId).doOnNext {
            if (it is Right) onLikeCreated(
                fragment, postId
            )
        }
    }

    override fun getShareLink(postId: String): Single<ShareLink> {
        return this.delegate.getShareLink(postId)
    }

    override fun hasMorePosts(): Boolean {
        return this.delegate.hasMorePosts()
    }

    override fun deletePostNotificationBlock(postId: String): Observable<Either<BasicError, String>> {
        return this.delegate.deletePostNotificationBlock(postId)
    }

    override fun postChanges(): Observable<Resource<WallPost>> {
        return this.delegate.postChanges()
    }

    override fun loadUserPosts(userId: String, page: Int?): Disposable {
        return this.delegate.loadUserPosts(userId, page)
    }

    override fun deletePost(postId: String): Observable<Either<BasicError, String>> {
        return this.delegate.deletePost(postId)
    }

    override fun getOneFeed(): Disposable {
        return this.delegate.getOneFeed()
    }

    override fun getPostNotificationBlock(postId: String): Observable<Either<BasicError, Boolean>> {
        return this.delegate.getPostNotificationBlock(postId)
    }

    override fun getPostsWithHashtag(text: String): Disposable {
        return this.delegate.getPostsWithHashtag(text)
    }

    override fun errors(): Observable<BasicError> {
        return this.delegate.errors()
    }

    override fun reportPost(reportPostRequest: ReportPostRequest): Observable<Either<BasicError, CommentResult>> {
        return this.delegate.reportPost(reportPostRequest)
    }

    override fun clear() {
        this.delegate.clear()
    }

    override fun loadWall(wall: String, sortType: String, assetType: String, page: Int): Disposable {
        return this.delegate.loadWall(wall, sortType, assetType, page)
    }

    override fun votePoll(optionId: Long): Observable<Either<BasicError, PollVoteResponseDto>> {
        return this.delegate.votePoll(optionId)
    }

    override fun movePost(postId: String, groupKey: String): Observable<Either<BasicError, String>> {
        return this.delegate.movePost(postId, groupKey)
    }

    override fun mapPost(post: PostDto, paywall: Paywall): Single<WallPost> {
        return this.delegate.mapPost(post, paywall)
    }

    override fun getPost(postId: Long): Observable<Either<BasicError, WallPost>> {
        return this.delegate.getPost(postId)
    }

    private fun onLikeCreated(
        fragment: CommentsFragmentV2, postId: String
    ) {
        // Reached only from createLike's success branch; onLikeDeleted below is its counterpart
        // for deleteLike.
        fragment.commentsRepository.setLiked(postId, true)
    }

    private fun onLikeDeleted(
        fragment: CommentsFragmentV2, postId: String
    ) {
        fragment.commentsRepository.setLiked(postId, false)
    }
}
