package app.posts

import app.posts.mapping.PostMapper
import app.posts.mapping.SubscriptionGate
import eventbus.DiscipleEventBus
import friendrequests.EventTracker
import either.Either
import either.answerOnMain
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import model.CommentResult
import paywall.GetPaywall
import paywall.Paywall
import paywall.asSingle
import posts.PostsService
import postscache.PostsV2Cache
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import uk.co.valroro.disciple.core.service.posts.dto.PollVoteResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.PostDto
import uk.co.valroro.disciple.core.service.posts.dto.PostsResponseDto

/**
 * The posts of the walls as the wall screens show them. One list is loaded at a time (a wall, the
 * feed, a hashtag, a member's posts) and comes through [getPagedPosts]; each post that is loaded or
 * changed is kept in the cache. The answers come on the main thread.
 */
class PostsRepositoryImpl(
    private val postsService: PostsService,
    private val postsV2Cache: PostsV2Cache,
    private val getPaywall: GetPaywall,
    private val postMapper: PostMapper
) : PostRepository {
    /** ServiceModule's form: the media being processed, the event bus, the gate and the friend requests are not needed here. */
    constructor(
        postsService: PostsService, postsV2Cache: PostsV2Cache, channelRepository: UploadedRepositoryV2, discipleEventBus: DiscipleEventBus,
        getPaywall: GetPaywall, postMapper: PostMapper, subscriptionGate: SubscriptionGate, friendRequestsRepository: EventTracker
    ) : this(postsService, postsV2Cache, getPaywall, postMapper)

    private val pagedPosts = BehaviorSubject.createDefault<Resource<WallPost>>(Resource.Loading(emptyList()))
    private var mayPost = false

    override fun searchPosts(listId: String, listIdentifier: String, searchTerm: String, page: Int) =
        loadPage(postsService.listPosts(listId, listIdentifier, searchTerm, page), page)

    override fun getOneFeed() = loadPage(postsService.oneFeed(), 1)

    override fun getPostsWithHashtag(hashtag: String) = loadPage(postsService.hashtagPosts(hashtag), 1)

    override fun getUserFeed(userId: String, page: Int?) = loadPage(postsService.userPosts(userId, page), page ?: 1)

    override fun getPagedPosts(): Observable<Resource<WallPost>> = pagedPosts

    override fun clearCache() {
        postsV2Cache.clear()
        pagedPosts.onNext(Resource.Loading(emptyList()))
    }

    /** A later page adds to the list; the first replaces it. */
    private fun loadPage(call: Single<PostsResponseDto>, page: Int): Disposable {
        val shown = if (page > 1) pagedPosts.value?.data.orEmpty() else emptyList()
        pagedPosts.onNext(Resource.Loading(shown))
        return onMain(call.flatMap { answer -> paywall().map { paywall -> answer to answer.posts.map { mapPost(it, paywall) } } })
            .subscribe({ (answer, posts) ->
                mayPost = answer.meta.canPost
                pagedPosts.onNext(if (answer.meta.next == null) Resource.Loaded(shown + posts) else Resource.Success(shown + posts))
            }, { pagedPosts.onNext(Resource.Error(shown, it)) })
    }

    /** Likes the post; the answer is the post as it now stands. */
    override fun getPostSummary(postSlugUrl: String) = postsService.like(postSlugUrl).flatMap { mapped(it.post) }.answerOnMain()

    /** Takes the like back; the answer is the post as it now stands. */
    override fun getPost2(postSlugUrl: String) = postsService.unlike(postSlugUrl).flatMap { mapped(it.post) }.answerOnMain()

    override fun getPostById(id: Long) = postsService.post(id.toString()).flatMap { mapped(it.post) }.answerOnMain()

    override fun votePoll(pollId: Long): Observable<Either<BasicError, PollVoteResponseDto>> = postsService.vote(pollId).answerOnMain()

    override fun getPostNotificationBlock(postSlugUrl: String) = postsService.notificationBlock(postSlugUrl).map { it.blocked }.answerOnMain()

    override fun createPostNotificationBlock(postSlugUrl: String) =
        postsService.createNotificationBlock(postSlugUrl).toSingleDefault(postSlugUrl).answerOnMain()

    override fun deletePostNotificationBlock(postSlugUrl: String) =
        postsService.deleteNotificationBlock(postSlugUrl).toSingleDefault(postSlugUrl).answerOnMain()

    override fun getShareLink(postSlugUrl: String): Single<ShareLink> =
        onMain(postsService.shareLink(postSlugUrl).map { ShareLink(it.postShareLink.url) })

    /** The post's new text, once the backend keeps it. */
    override fun editPostText(postId: String, publicDescription: String) =
        postsService.edit(postId, PostsService.EditPostDto(publicDescription)).flatMap { mapped(it.post) }.map { it.paragraph.content.orEmpty() }.answerOnMain()

    /** Fails with the backend's error, if any; completes once everything counts as read. */
    override fun markPostsRead(): Observable<BasicError> =
        onMain(postsService.markRead().andThen(Observable.empty<BasicError>()).onErrorReturn { BasicError(it) })

    override fun createPost(dto: PostDto, paywall: Paywall): Single<WallPost> = Single.fromCallable { mapPost(dto, paywall) }

    /** Whether the member may post on the list that was loaded last. */
    override fun canPost(): Boolean = mayPost

    override fun reportPost(report: PostReport): Observable<Either<BasicError, CommentResult>> = postsService.report(report.postId, report).answerOnMain()

    /** Once the backend deletes it, the post leaves the cache and the list that is shown. */
    override fun deletePost(postId: String, hashtag: String): Observable<Either<BasicError, String>> =
        postsService.delete(postId).toSingleDefault(postId).observeOn(AndroidSchedulers.mainThread()).doOnSuccess {
            postsV2Cache.remove(postId)
            pagedPosts.value?.let { shown ->
                val left = shown.data.filter { post -> post.id != postId }
                pagedPosts.onNext(when (shown) {
                    is Resource.Loading -> Resource.Loading(left)
                    is Resource.Loaded -> Resource.Loaded(left)
                    is Resource.Error -> Resource.Error(left, shown.error)
                    else -> Resource.Success(left)
                })
            }
        }.answerOnMain()

    private fun paywall(): Single<Paywall> = getPaywall.asSingle().onErrorReturnItem(Paywall())

    private fun mapped(dto: PostDto): Single<WallPost> = paywall().map { mapPost(dto, it) }

    private fun mapPost(dto: PostDto, paywall: Paywall) = postMapper.mapPost(dto, paywall).also(postsV2Cache::put)

    private fun <T> onMain(call: Single<T>) = call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    private fun <T> onMain(call: Observable<T>) = call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

}
