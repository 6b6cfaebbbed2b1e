/*
 * Loads, creates, edits and likes posts through the posts service, and turns the returned DTOs
 * into Post models for the UI. Every list load goes through handlePostsResult: the DTOs are marked
 * with the viewer's likes and poll votes, a paywall is fetched, and each post is converted and
 * given mention and hashtag spans. The page is then handed to a PostsObserver together with an
 * EndlessManager, which is the shared endlessManager unless another one is passed. List errors go
 * to errorSubject, not to the caller, while single-post, create and update calls return Rx
 * streams. The next-page token held by endlessManager drives hasMorePages and loadMore.
 */
package app.posts

import android.annotation.SuppressLint
import posts.PostsService
import app.posts.mapping.PostMapper
import app.posts.mapping.SubscriptionGate
import eventbus.BusEvent
import eventbus.DiscipleEventBus
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import paging.EndlessManager
import paging.PaginationRelay
import resource.Resource
import paywall.GetPaywall
import paywall.fetchPaywall
import either.Either
import either.getOrThrow
import upload.UploadListener
import upload.UploadService
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.kernel.span.DiscipleSpannableString
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post
import uk.co.valroro.disciple.core.repository.posts.model.entity.PostsResponse
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import uk.co.valroro.disciple.core.repository.posts.model.value.SortType
import uk.co.valroro.disciple.core.repository.posts.model.value.UpdatePostRequest
import uk.co.valroro.disciple.core.repository.posts.model.value.UpdatePostResponse
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.service.posts.dto.CreatePostRequestDto
import uk.co.valroro.disciple.core.service.posts.dto.CreatePostResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.LikeableDto
import uk.co.valroro.disciple.core.service.posts.dto.LikesResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.PostDto
import uk.co.valroro.disciple.core.service.posts.dto.PostRequestOptionsDto
import uk.co.valroro.disciple.core.service.posts.dto.PostsResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.VoteDto
import uk.co.valroro.disciple.core.service.posts.dto.VotesResponseDto

internal class PostsRepository(private val postsService: PostsService,
                               private val uploadeService: UploadService,
                               private val postsRepositoryV2Impl: PostRepository,
                               private val postUploadedRepository: PostUploadedRepository,
                               private val postUploadedRepositoryV2: UploadedRepositoryV2,
                               private val discipleEventBus: DiscipleEventBus,
                               private val getPaywall: GetPaywall,
                               private val wallPostConverter: PostMapper,
                               private val postsConverter: SubscriptionGate) : PostsFeature {

    /**
     * Holds the paged post list that observePosts exposes, along with the next-page token that
     * hasMorePages and nextPage read.
     */
    private val endlessManager: EndlessManager<Post> = PaginationRelay()
    /**
     * A PublishSubject, so only subscribers present when an error arrives receive it; nothing is
     * replayed to later ones.
     */
    private val errorSubject = PublishSubject.create<BasicError>()

    override fun fetchWallPosts(wall: String, sortType: SortType, assetType: String, background: Int, limit: Int) {
        // A positive limit takes the paged path through WallPageObserver; zero or a negative limit
        // loads one response directly into endlessManager and passes wall and sortType on to
        // PostsObserver.
        if (limit > 0) {
            loadWallPostsPaged(wall, sortType.value, assetType, background, limit)
        } else {
            handlePostsResult(postsService.getWallPosts(wall, sortType.value, assetType), false, background, wall = wall, sortType = sortType)
        }
    }

    /**
     * Returns false before the first page arrives and after the last one, because both leave the
     * token null.
     */
    override fun hasMorePages(): Boolean = endlessManager.nextPageToken() != null

    override fun loadFeed(background: Int) {
        handlePostsResult(postsService.getOneFeed(), false, background, isOneFeed = true)
    }

    override fun loadPostsWithHashtag(text: String, background: Int) {
        handlePostsResult(postsService.getPostsWithHashtag(text), false, background)
    }

    /**
     * The like request completes first; only then is the post fetched again, and liked is forced
     * to true on the copy whatever the refetch reports.
     */
    override fun likePost(postId: String, background: Int): Single<Post> {
        return postsService.createLike(postId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .andThen(getPost3(postId, background).map { it.copy(liked = true) })
    }

    override fun unlikePost(postId: String, background: Int): Single<Post> {
        return postsService.deleteLike(postId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .andThen(getPost3(postId, background).map { it.copy(liked = false) })
    }

    override fun getPost3(postId: String, background: Int): Single<Post> {
        // getSinglePost never errors, but getOrThrow turns a Left into an error here. take(1) with
        // firstOrError keeps only the first emission, and a stream that ends empty fails with
        // NoSuchElementException.
        return getSinglePost(postId, background)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.getOrThrow() }
                .take(1)
                .firstOrError()
    }

    /**
     * Runs the same like, vote, paywall and span steps as the list path, for one post. Any
     * failure, including a thrown getOrThrow or a null content in applyHashtagSpans, becomes
     * Left(BasicError()) without the cause.
     */
    fun getSinglePost(postId: String, background: Int): Observable<Either<BasicError, Post>> {
        return postsService.getPost(postId)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .flatMapSingle { response ->
                    fetchPaywall(getPaywall).flatMap { paywall ->
                        val postDto = response.getOrThrow().post
                        val posts = listOf(postDto)
                        val questionIds = collectQuestionIds(posts)
                        // Likes are looked up by post id and votes by poll question id. Both
                        // requests change postDto in place, so chaining them leaves both marks on
                        // the same object.
                        val likesRequest = applyLikesToPost(collectPollQuestionIds(posts), postDto)
                        val votesRequest = applyVotesToPost(questionIds, postDto)
                        likesRequest.flatMap {
                            votesRequest.flatMap {
                                // The value emitted by createPost is not used; the Post comes from
                                // postsConverter, and this call only sets when that conversion
                                // runs.
                                postsRepositoryV2Impl.createPost(postDto, paywall).map {
                                    val post = postsConverter.convert(postDto, paywall)
                                    applyHashtagSpans(post, background)
                                    post
                                }
                            }
                        }
                    }
                }
                .map { Either.Right(it) as Either<BasicError, Post> }
                .onErrorReturn { Either.Left(BasicError()) }
    }

    /**
     * The variable names are swapped relative to their contents: postIds holds poll question ids,
     * used for votes, and questionIds holds post ids, used for likes. When a list is empty, its
     * request is skipped.
     */
    private fun loadLikesAndVotes(postsResponse: PostsResponseDto): Single<PostsResponseDto> {
        val postIds = collectQuestionIds(postsResponse.posts)
        val questionIds = collectPollQuestionIds(postsResponse.posts)

        val likesRequest =
                if (questionIds.isEmpty()) Single.just(postsResponse)
                else postsService.getLikes(likeableType = "Post", ids = questionIds.toLongArray())
                        .map { applyLikesToPosts(postsResponse, it) }

        val votesRequest =
                if (postIds.isEmpty()) Single.just(postsResponse)
                else postsService.getPollVotes(postIds.toLongArray())
                        .map { applyVotesToPosts(postsResponse, it) }

        // Runs likes and then votes. Both map functions change and return the same postsResponse,
        // so the value votesRequest emits carries both sets of flags.
        return likesRequest
                .flatMap {
                    votesRequest
                }
    }

    override fun createPost(postRequestOptionsDto: PostRequestOptionsDto,
                            post: String,
                            mentions: List<Long>,
                            wall: String?,
                            uploadFiles: List<UploadMediaFile>,
                            uploadListener: UploadListener?,
                            group: Group?): Observable<Either<BasicError, Post>> {
        val requestBuilder = PostRequestBuilder()

        // When no listener is given, a DefaultUploadListener is used. Because of switchMap, a new
        // upload emission cancels a createPost call that is still running for an earlier one.
        return uploadeService.uploadFile(uploadFiles, uploadListener ?: DefaultUploadListener(), requestBuilder)
                .switchMap {
                    // An upload error passes straight through as a Left; only a Right request is
                    // sent to the service.
                    it.fold({ error -> Observable.just(Either.Left(error)) }) { request ->
                        postsService.createPost(request.toDto(post, postRequestOptionsDto, mentions, wall))
                    }
                }
                .switchMapSingle { response ->
                    fetchPaywall(getPaywall).map { paywall ->
                        response.fold({ error -> Either.Left(error) }) { responseDto ->
                            val post = postsConverter.convert(responseDto.post, paywall)
                            val postDto = wallPostConverter.mapPost(responseDto.post, paywall)

                            // A post that is still loading is removed and then added again in both
                            // upload repositories, so it is never listed twice. The V2 entry is
                            // keyed by the group's wallId, or by the options' wall when there is
                            // no group.
                            if (post.isLoading) {
                                postUploadedRepository.remove(post.id)
                                postUploadedRepository.add(post)
                                postUploadedRepositoryV2.remove(postDto)
                                postUploadedRepositoryV2.add(post.id, group?.wallId ?: postRequestOptionsDto.wall)
                            }

                            // Posted for every successful create, loading or not, with the same
                            // wall choice as above.
                            discipleEventBus.post(BusEvent.PostCreated(responseDto.post.id.toString(), group?.wallId ?: postRequestOptionsDto.wall))
                            Either.Right(post) as Either<BasicError, Post>
                        }
                    }
                }
    }

    @SuppressLint("CheckResult")
    override fun updatePost(postId: String, request: UpdatePostRequest, background: Int): Observable<Either<BasicError, UpdatePostResponse>> {
        // A null wall is sent as an empty string. Any failure in the chain, including a Left or a
        // null post in applyCreatedPost, ends as Left(BasicError()).
        return postsService.editPost(postId, CreatePostRequestDto(
                content = request.content,
                options = PostRequestOptionsDto(request.wall ?: "", request.subscriberOnly, request.sharingDisabled, false, null),
                mentions = request.mentions
        ))
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .flatMapSingle { applyCreatedPost(it) }
                .flatMap { postDto ->
                    fetchPaywall(getPaywall)
                            .map { paywall ->
                                val post = postsConverter.convert(postDto, paywall)
                                applyHashtagSpans(post, background)
                                Either.Right(UpdatePostResponse(post)) as Either<BasicError, UpdatePostResponse>
                            }
                            .toObservable()
                }
                .onErrorReturn { Either.Left(BasicError()) }
    }

    override fun getShareLink(postId: String): Single<ShareLink> {
        // Runs on the io scheduler and maps the DTO's postShareLink through postsConverter.
        return postsService.getShareLink(postId).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map { postsConverter.convertShareLink(it.postShareLink) }
    }

    override fun observePosts(): Observable<Resource<Post>> = endlessManager.observe()

    /** Shows posts that a paged load gathered, as the wall's posts. */
    fun showPages(posts: List<Post>, nextPage: String?) = endlessManager.addPage(posts, nextPage, false)

    override fun observeErrors(): Observable<BasicError> = errorSubject

    /** A group's posts (the immersive wall's), in the order [sortType] names: the backend sorts them. */
    override fun loadGroupPosts(groupId: String, sortType: SortType, assetType: String, background: Int, hashtagId: Int) =
        handlePostsResult(postsService.listPosts("groups", groupId, "", null, sortType.value).toObservable(), false, background, sortType = sortType)

    /**
     * A PublishSubject: refresh() reaches only subscribers that are listening at that moment.
     */
    private val refreshSubject = PublishSubject.create<Unit>()

    override fun refreshEvents(): Observable<Unit> = refreshSubject

    override fun refresh() = refreshSubject.onNext(Unit)

    override fun observeUploads(): Observable<String> = postUploadedRepository.observe()

    override fun loadMore(background: Int) {
        nextPage(background, endlessManager)
    }

    @SuppressLint("CheckResult")
    fun loadWallPostsPaged(wall: String, sortType: String, assetType: String, background: Int, limit: Int) {
        // A separate relay collects this load, so the page is not written to endlessManager
        // directly; WallPageObserver receives each emission along with the limit.
        val loadedCounterRelay = PaginationRelay<Post>()

        // Marked as loading before the request starts, even though the results go to the separate
        // relay.
        endlessManager.markLoading()
        handlePostsResult(postsService.getWallPosts(wall, sortType, assetType), false, background, loadedCounterRelay)

        loadedCounterRelay.observe().subscribeBy(
                onError = { errorSubject.onNext(BasicError(it)) },
                onNext = WallPageObserver(limit, loadedCounterRelay, this, background)
        )
    }

    /**
     * Does nothing when there is no token. Otherwise it marks the manager as loading and loads the
     * token's page with isNextPage set to true.
     */
    fun nextPage(background: Int, manager: EndlessManager<Post>) {
        val nextPageToken = manager.nextPageToken()
        if (nextPageToken != null) {
            manager.markLoading()
            handlePostsResult(postsService.nextPage(nextPageToken), true, background, manager)
        }
    }

    @SuppressLint("CheckResult")
    fun handlePostsResult(observable: Observable<PostsResponseDto>,
                          isNextPage: Boolean,
                          background: Int,
                          manager: EndlessManager<Post> = endlessManager,
                          wall: String? = null,
                          sortType: SortType? = null,
                          assetType: String? = null,
                          isOneFeed: Boolean = false) {
        // Every step runs on the io scheduler. The Either is always Right here, so getOrThrow only
        // unwraps it; errors from the service, the like and vote lookups, the paywall or the spans
        // reach errorSubject wrapped in BasicError.
        observable
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .flatMapSingle { loadLikesAndVotes(it) }
                .flatMap { response ->
                    fetchPaywall(getPaywall).map { paywall ->
                        Either.Right(PostsResponse(
                                response.posts.map { postsConverter.convert(it, paywall) }.toMutableList().apply {
                                    // Spans are set on each converted post before the list reaches
                                    // PostsObserver.
                                    forEach {
                                        applyHashtagSpans(it, background)
                                    }
                                },
                                nextPage = response.meta.next
                        )) as Either<BasicError, PostsResponse>
                    }.toObservable()
                }
                .map { it.getOrThrow() }
                .subscribeBy(
                        onNext = PostsObserver(wall, sortType, this, assetType, isOneFeed, isNextPage, manager),
                        onError = { errorSubject.onNext(BasicError(it)) }
                )
    }

    private fun applyCreatedPost(response: Either<BasicError, CreatePostResponseDto>): Single<PostDto> {
        // A Left response, or a response whose post is null, throws here and fails the returned
        // chain.
        val post = response.getOrThrow().post!!
        val posts = mutableListOf(post)
        val questionIds = collectQuestionIds(posts)
        val likesRequest = applyLikesToPost(collectPollQuestionIds(posts), post)
        val votesRequest = applyVotesToPost(questionIds, post)
        return likesRequest.flatMap { votesRequest }
    }

    /**
     * Mention spans are added before hashtag spans, and the result is stored on the post itself. A
     * null content throws, and the caller's error handling then takes over.
     */
    fun applyHashtagSpans(post: Post, background: Int) {
        val ss = DiscipleSpannableString(post.content!!, post.mentions, post.hashtags)
        ss.addMentionSpans(post.mentions, MentionSpanListener(post), background)
        ss.addHashtagSpans(post.hashtags, HashtagSpanListener(post), background)
        post.span = ss
    }

    /**
     * Only ever sets liked to true and never clears it. Example: liked ids {3, 7} with posts 3 and
     * 5 marks post 3 and leaves post 5 as it was.
     */
    private fun applyLikesToPosts(postsResponse: PostsResponseDto, likes: LikesResponseDto): PostsResponseDto {
        val likedPostIds = likes.likes.map(LikeableDto::likeableId).toHashSet()
        for (post in postsResponse.posts) {
            if (likedPostIds.contains(post.id)) {
                post.liked = true
            }
        }
        return postsResponse
    }

    fun applyLikesToPost(likesArray: List<Long>, post: PostDto): Single<PostDto> {
        return if (likesArray.isEmpty()) {
            Single.just(post)
        } else {
            postsService.getLikes("Post", likesArray.toLongArray()).map { markLiked(post, likes = it) }
        }
    }

    /**
     * Same rule as applyLikesToPosts, applied to one post.
     */
    private fun markLiked(post: PostDto, likes: LikesResponseDto): PostDto {
        val likedPostIds = likes.likes.map(LikeableDto::likeableId).toHashSet()
        if (likedPostIds.contains(post.id)) {
            post.liked = true
        }
        return post
    }

    private fun applyVotesToPosts(postsResponse: PostsResponseDto, votesResponse: VotesResponseDto): PostsResponseDto {
        val votedQuestionIds = votesResponse.votes.map(VoteDto::questionId).toHashSet()
        // Posts without a poll add no questions, so a page with no polls changes nothing.
        val questions = postsResponse.posts.map { it.poll?.questions ?: listOf() }.flatten()
        for (question in questions) {
            if (votedQuestionIds.contains(question.id)) {
                question.voted = true
            }
        }
        return postsResponse
    }

    fun applyVotesToPost(questionIds: List<Long>, post: PostDto): Single<PostDto> {
        return if (questionIds.isEmpty()) {
            Single.just(post)
        } else {
            postsService.getPollVotes(questionIds.toLongArray()).map { markVoted(post, votes = it) }
        }
    }

    /**
     * Marks only the questions of this post's poll that appear among the voted ids; it never sets
     * voted to false.
     */
    private fun markVoted(post: PostDto, votes: VotesResponseDto): PostDto {
        val votedQuestionIds = votes.votes.map(VoteDto::questionId).toHashSet()
        val questions = post.poll?.questions ?: listOf()
        for (question in questions) {
            if (votedQuestionIds.contains(question.id)) {
                question.voted = true
            }
        }
        return post
    }

    /**
     * Gathers the question ids of every poll, in post order and with duplicates kept. Example:
     * post A with questions 10 and 11, plus post B with no poll, gives [10, 11].
     */
    fun collectQuestionIds(posts: List<PostDto>): List<Long> {
        val postIds = ArrayList<Long>()
        for (post in posts) {
            post.poll?.also { poll -> poll.questions.forEach { postIds.add(it.id) } }
        }
        return postIds
    }

    // Ids of the given posts, used to look up their likes.
    fun collectPollQuestionIds(posts: List<PostDto>): List<Long> {
        // One id per post, in input order; duplicates are not removed.
        return posts
                .asSequence()
                .map { it.id }
                .toList()
    }

}
