/*
 * Each wrapper forwards to one PostsService call. The page calls become Observables, like and
 * unlike keep only completion, and getPost, createPost and editPost turn a failure into
 * Either.Left.
 */
package app.posts

import either.Either
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import posts.PostsService
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.service.posts.dto.CreatePostRequestDto

// The posts service's calls under the names that the posts feature (PostsRepository) uses.

fun PostsService.getWallPosts(wall: String, sortType: String, assetType: String) = wallPosts(wall, sortType, assetType).toObservable()

fun PostsService.getOneFeed() = oneFeed().toObservable()

fun PostsService.getPostsWithHashtag(text: String) = hashtagPosts(text).toObservable()

fun PostsService.nextPage(url: String) = page(url).toObservable()

/**
 * ignoreElement drops the service's answer, so callers learn only whether the like succeeded or
 * failed.
 */
fun PostsService.createLike(postId: String): Completable = like(postId).ignoreElement()

fun PostsService.deleteLike(postId: String): Completable = unlike(postId).ignoreElement()

/**
 * A failed call arrives as Either.Left(BasicError), so the returned Observable does not end in an
 * error.
 */
fun PostsService.getPost(postId: String) = post(postId).either()

fun PostsService.getLikes(likeableType: String, ids: LongArray) = likes(likeableType, ids.toList())

fun PostsService.getPollVotes(ids: LongArray) = pollVotes(ids.toList())

fun PostsService.createPost(post: CreatePostRequestDto) = create(post).either()

fun PostsService.editPost(postId: String, post: CreatePostRequestDto) = update(postId, post).either()

fun PostsService.getShareLink(postId: String) = shareLink(postId)

/** The answer, or the failure as a BasicError. */
private fun <T : Any> Single<T>.either(): Observable<Either<BasicError, T>> =
    toObservable().map<Either<BasicError, T>> { Either.Right(it) }.onErrorReturn { Either.Left(BasicError(it)) }
