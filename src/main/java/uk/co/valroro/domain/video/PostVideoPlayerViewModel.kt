/*
 * Drives a post's video player screen by loading the video's URL and the post's sharing,
 * commenting and liking permissions in two Rx chains started at construction, and publishing each
 * outcome as a Result through LiveData. Values fetched from the repositories are written into
 * SavedStateHandle, along with the liked flag and playback position, so a recreated instance reads
 * them back instead of fetching again. Liking and sharing run further chains whose outcomes go to
 * the post state or to a one-shot share event. Subscriptions are kept in a CompositeDisposable
 * plus one replaceable share disposable, and both are released in onCleared.
 */
package uk.co.valroro.domain.video

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import events.Event
import events.postEvent
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import app.posts.PostsFeature
import app.mediaviewer.ShareType
import app.ui.ThemeColor
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post
import uk.co.valroro.disciple.core.repository.video.VideoRepository
import uk.co.valroro.disciple.core.repository.video.model.entity.UrlVideo

@dagger.hilt.android.lifecycle.HiltViewModel
class PostVideoPlayerViewModel @javax.inject.Inject constructor(
    private val application: Application,
    private val savedStateHandle: SavedStateHandle,
    private val videoRepository: VideoRepository,
    private val postsRepository: PostsFeature,
) : ViewModel() {

    /**
     * The ID arrives as a String argument and is parsed here. A missing key throws
     * IllegalArgumentException, and a non-numeric value throws NumberFormatException, both during
     * construction.
     */
    val videoId = requireNotNull(savedStateHandle.get<String>(POST_VIDEO_ID_KEY)) {
        "Fragment should be created with videoId arg"
    }.toLong()

    val postId =
        requireNotNull(savedStateHandle.get<String>(POST_ID_KEY)) { "Fragment should be created with postId arg" }

    /**
     * Starts out already disposed so the first sharePost can dispose it unconditionally. It holds
     * only the latest share request, so a new share cancels one still running.
     */
    private var disposable: Disposable = Disposables.disposed()
    private val compositeDisposable = CompositeDisposable()

    private val mutableState = MutableLiveData<Result<PostState>>()
    val state: LiveData<Result<PostState>> = mutableState

    private val mutablePlaybackState = MutableLiveData<Result<PlaybackState>>()
    val playbackState: LiveData<Result<PlaybackState>> = mutablePlaybackState

    private val mutableShareResult = MutableLiveData<Event<Result<ShareResult>>>()
    val shareResult: LiveData<Event<Result<ShareResult>>> = mutableShareResult

    /**
     * Reads false until saveAllowances stores the post's liked flag under this key.
     */
    val liked: LiveData<Boolean>
        get() = savedStateHandle.getLiveData(LIKED_KEY, false)

    /**
     * Each load checks SavedStateHandle first, so a recreated instance with saved values makes no
     * repository call.
     */
    init {
        observePlaybackState()
        observePostState()
    }

    override fun onCleared() {
        disposable.dispose()
        compositeDisposable.clear()
    }

    /**
     * Returns without doing anything until the post state has loaded successfully. The post the
     * repository returns refreshes the permission flags, and through saveAllowances it also
     * refreshes the stored liked flag, which flips what liked reports.
     */
    fun updateLike() {
        val post = state.value?.getOrNull() ?: return
        val like = liked.value ?: return
        // a post not liked yet is liked, a liked one is taken back
        val observable = if (!like) {
            postsRepository.likePost(postId, textColor)
        } else {
            postsRepository.unlikePost(postId, textColor)
        }
        // On failure the state becomes Result.failure, so later calls to updateLike return early
        // until the state holds a success again.
        compositeDisposable += observable
            .doOnSuccess { saveAllowances(it) }
            .map { post.withPost(it) }
            .subscribeBy(
                onSuccess = {
                    mutableState.postValue(Result.success(it))
                },
                onError = {
                    Log.e("PostVideoPlayerViewModel", "Failed to update like state", it)
                    mutableState.postValue(Result.failure(it))
                }
            )
    }

    /**
     * The position is saved for the next PlaybackState built in observePlaybackState. If playback
     * has already loaded, the live state is updated too. The update uses value rather than
     * postValue, so this must run on the main thread.
     */
    fun savePlaybackPosition(exoPlayer: androidx.media3.exoplayer.ExoPlayer) {
        savedStateHandle[SEEK_POSITION_KEY] = exoPlayer.currentPosition
        val state = playbackState.value?.getOrNull()
        if (state != null) {
            mutablePlaybackState.value =
                Result.success(state.copy(positionMs = exoPlayer.currentPosition))
        }
    }

    /**
     * Facebook and Twitter wrap the link's URL directly, while ALL also fetches the post for its
     * author and content. A link whose url is null gives an empty Maybe, which triggers neither
     * callback, so nothing is posted.
     */
    fun sharePost(shareType: ShareType) {
        disposable.dispose()
        disposable = postsRepository.getShareLink(postId)
            .flatMapMaybe { shareLink ->
                shareLink.url
                    ?.let { url ->
                        when (shareType) {
                            ShareType.FACEBOOK -> Maybe.just(ShareResult.Facebook(url))
                            ShareType.TWITTER -> Maybe.just(ShareResult.Twitter(url))
                            ShareType.ALL -> {
                                postsRepository.getPost(postId, textColor)
                                    .map { post ->
                                        ShareResult.Post(
                                            url = url,
                                            author = post.author.displayName,
                                            content = post.content.orEmpty(),
                                        )
                                    }
                                    .toMaybe()
                            }
                        }
                    }
                    ?: Maybe.empty()
            }
            .subscribeBy(
                onSuccess = {
                    mutableShareResult.postEvent(Result.success(it))
                },
                onError = {
                    Log.e("PostVideoPlayerViewModel", "Failed to call sharePost()", it)
                    mutableShareResult.postEvent(Result.failure(it))
                }
            )
    }

    /**
     * The loaded permissions become the starting post state, which updateLike later replaces.
     */
    private fun observePostState() {
        compositeDisposable += loadPermissions()
            .subscribeBy(
                onSuccess = {
                    mutableState.postValue(Result.success(it))
                },
                onError = {
                    Log.e("PostVideoPlayerViewModel", "Failed to load post state", it)
                    mutableState.postValue(Result.failure(it))
                }
            )
    }

    /**
     * The saved position is read when the URL arrives, so a retry resumes from the last position
     * saved by savePlaybackPosition. The position is null if none was saved.
     */
    private fun observePlaybackState() {
        compositeDisposable += loadVideoUrl()
            .subscribeBy(
                onSuccess = { uri ->
                    val position = savedStateHandle.get<Long>(SEEK_POSITION_KEY)
                    mutablePlaybackState.postValue(Result.success(PlaybackState(uri, position)))
                },
                onError = {
                    Log.e("PostVideoPlayerViewModel", "Failed to load video url", it)
                    mutablePlaybackState.postValue(Result.failure(it))
                }
            )
    }

    /**
     * A URL already held in saved state is returned without a repository call. Otherwise it is
     * fetched and stored, so that a later retry reuses it.
     */
    private fun loadVideoUrl(): Single<String> {
        val urlVideo = savedStateHandle.get<String>(VIDEO_URL_KEY)
        return if (urlVideo != null) {
            Single.fromCallable { urlVideo }
        } else {
            videoRepository.getVideo(videoId)
                .doOnSuccess {
                    saveVideoUrl(it)
                }
                .map { it.url }
        }
    }

    /**
     * All three flags must be present to skip the fetch. For example, if allowSharing and
     * allowLiking are saved but allowCommenting is null, a real postId still goes to the
     * repository.
     */
    private fun loadPermissions(): Single<PostState> {
        val allowSharing = savedStateHandle.get<Boolean>(ALLOW_SHARING_KEY)
        val allowCommenting = savedStateHandle.get<Boolean>(ALLOW_COMMENTING_KEY)
        val allowLiking = savedStateHandle.get<Boolean>(ALLOW_LIKING_KEY)
        return when {
            allowSharing != null && allowCommenting != null && allowLiking != null -> {
                Single.fromCallable { PostState(allowSharing, allowCommenting, allowLiking) }
            }
            // "-1" is not a real post, so there is nothing to fetch permissions from
            postId == "-1" -> {
                Single.just(PostState())
            }
            else -> {
                postsRepository.getPost(postId, textColor)
                    .doOnSuccess { saveAllowances(it) }
                    .map { PostState().withPost(it) }
            }
        }
    }

    /**
     * Copies only the three permission flags. The liked flag is kept apart, in saved state.
     */
    private fun PostState.withPost(post: Post) = copy(
        allowSharing = post.shareable,
        allowCommenting = post.commentable,
        allowLiking = post.likeable,
    )

    private fun saveVideoUrl(video: UrlVideo) {
        savedStateHandle[VIDEO_URL_KEY] = video.url
    }

    /**
     * The writes are posted to the main looper, so this can be called from any Rx thread. As a
     * result, the saved values and liked may change only after the chain's own subscriber has run.
     */
    private fun saveAllowances(post: Post) {
        Handler(Looper.getMainLooper()).post {
            savedStateHandle[ALLOW_SHARING_KEY] = post.shareable
            savedStateHandle[ALLOW_COMMENTING_KEY] = post.commentable
            savedStateHandle[ALLOW_LIKING_KEY] = post.likeable
            savedStateHandle[LIKED_KEY] = post.liked
        }
    }

    /**
     * Resolved again from the application's theme on each read, and passed to every post call on
     * the repository.
     */
    private val textColor: Int
        get() = ThemeColor.POST_TEXT.colorInt(application)

    data class PlaybackState(val uri: String, val positionMs: Long?)

    /**
     * All flags default to false. This is the state used for postId "-1" and the base that a
     * fetched post is copied onto.
     */
    data class PostState(
        val allowSharing: Boolean = false,
        val allowCommenting: Boolean = false,
        val allowLiking: Boolean = false,
    )

    /**
     * Only Post carries author and content, for the ALL share type. The others carry just the
     * link.
     */
    sealed interface ShareResult {
        data class Facebook(val url: String) : ShareResult
        data class Twitter(val url: String) : ShareResult
        data class Post(
            val url: String,
            val author: CharSequence,
            val content: String,
        ) : ShareResult
    }

    /** What the player screen calls: a share, the player's position kept, and the video fetched again after an error. */
    fun share(shareType: ShareType) = sharePost(shareType)

    fun savePlayerState(exoPlayer: androidx.media3.exoplayer.ExoPlayer) = savePlaybackPosition(exoPlayer)

    /**
     * Adds another subscription to the composite each time it is called, and reuses the cached URL
     * if one was saved.
     */
    fun retry() = observePlaybackState()

    /**
     * videoId and postId must be supplied as arguments. This class writes the other keys itself.
     */
    companion object {
        private const val POST_VIDEO_ID_KEY = "videoId"
        private const val POST_ID_KEY = "postId"
        private const val ALLOW_SHARING_KEY = "allowSharing"
        private const val ALLOW_COMMENTING_KEY = "allowCommenting"
        private const val ALLOW_LIKING_KEY = "allowLiking"
        private const val SEEK_POSITION_KEY = "seekPosition"
        private const val LIKED_KEY = "liked"
        private const val VIDEO_URL_KEY = "videoUrl"
    }
}
