/*
 * Plays one post's video in a media3 ExoPlayer and shows like, comment and share controls whose
 * visibility follows the view model's permissions and the player's state. onViewCreated binds the
 * views, wires the buttons and observes the view model. Each successful playbackState result
 * rebuilds the player, loads its URI and subscribes to a stream of player states. That stream
 * redraws the overlays, tracks the first start and the first completion once per player, and turns
 * the first error into a retry dialog. Pause and resume keep the play state, and onDestroyView
 * reports progress before releasing the player.
 */
package uk.co.valroro.domain.video

import actionbar.ActionBarConfig
import actionbar.bindActionBar
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.media3.common.Player
import androidx.media3.common.MediaItem
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.fragment.findNavController
import comments.CommentType
import dagger.hilt.android.AndroidEntryPoint
import common.resources.showDialogFragment
import errors.CommentErrorView
import app.fragment.getFloatingButton
import app.account.confirmemail.FragmentUtils
import app.ext.enableImmersiveMode
import androidx.core.os.bundleOf
import livedata.observeWith
import mediaviewer.ExoPlayerFactory
import mediaviewer.InputMode
import mediaviewer.PlayerEvents
import mediaviewer.PlayerState
import app.mediaviewer.ShareType
import navigation.navigateSafely
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import androidx.media3.exoplayer.ExoPlayer
import app.platform.ShareBuilder
import io.reactivex.disposables.CompositeDisposable
import android.content.Intent
import android.net.Uri
import tracking.MediaType
import app.platform.NavigationHandler
import uk.co.valroro.domain.video.PostVideoPlayerViewModel.PlaybackState
import uk.co.valroro.domain.video.PostVideoPlayerViewModel.PostState
import uk.co.valroro.domain.video.PostVideoPlayerViewModel.ShareResult
import uk.co.valroro.domain.video.PostVideoPlayerViewModel.ShareResult.Facebook as FacebookShare
import uk.co.valroro.domain.video.PostVideoPlayerViewModel.ShareResult.Post as PostShare
import uk.co.valroro.domain.video.PostVideoPlayerViewModel.ShareResult.Twitter as TwitterShare
import uk.co.valroro.lib.dialog.ThemedDialog
import uk.co.valroro.lippert.R
import java.util.concurrent.TimeUnit
import javax.inject.Inject

abstract class PostVideoPlayerFragment : Fragment(R.layout.fragment_post_video_player) {
    /**
     * Scoped to the fragment, so it outlives view recreation when rotation is unlocked, and
     * savePlayerState and playbackState live across it.
     */
    private val viewModel by viewModels<PostVideoPlayerViewModel>()
    private lateinit var rootView: ViewGroup
    private lateinit var playerView: PlayerView

    private lateinit var videoControlsOverlay: View
    private lateinit var playbackProgressBar: ProgressBar
    private lateinit var playbackStateInfo: TextView
    /**
     * Null until the first successful playbackState result and again after onDestroyView, so every
     * use goes through a safe call.
     */
    private var player: ExoPlayer? = null
    /**
     * Remembers whether playback was wanted at pause time, so onResume restarts only a video that
     * was playing.
     */
    private var resumePlayback = false

    private lateinit var overlayLikeButton: ProgressLikeButton
    private lateinit var cornerLikeButton: ProgressLikeButton

    private lateinit var videoCommentButton: LinearLayout
    private lateinit var shareAllButton: ImageView
    private lateinit var shareFbButton: ImageView
    private lateinit var tweetButton: ImageView

    @Inject
    lateinit var shareFacebook: InputMode

    @Inject
    lateinit var shareHelper: ShareBuilder

    private lateinit var postVideoOptionsLayout: View
    private lateinit var postVideoDivider: View
    private lateinit var shareLabel: TextView
    private lateinit var postVideoOptionsBottom: View

    @Inject
    lateinit var exoPlayerFactory: ExoPlayerFactory

    private lateinit var snackbars: CommentErrorView

    @Inject
    lateinit var postTracker: MediaType

    private val disposables = CompositeDisposable()

    /**
     * Enabled only while playWhenReady is true (see updateOverlays): back then reveals the
     * controller instead of leaving, and once paused the callback is disabled and back behaves
     * normally.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            playerView.showController()
        }
    }

    /**
     * Read playWhenReady before pause(), because pausing clears it and the flag would always end
     * up false.
     */
    override fun onPause() {
        resumePlayback = player?.playWhenReady == true
        player?.pause()
        super.onPause()
    }

    /**
     * The loading state is cleared only in updateControls, i.e. when the view model's state emits
     * again, not when liked changes.
     */
    private fun toggleLike() {
        cornerLikeButton.setLoading(true)
        overlayLikeButton.setLoading(true)
        viewModel.updateLike()
    }

    /**
     * Dispatches on the ShareResult subtype; a result of any other subtype is ignored.
     */
    private fun handleEvent(event: ShareResult) {
        if (event is PostShare) {
            shareHelper.share(
                event.url,
                event.author,
                requireActivity(),
                event.content
            )
        } else if (event is FacebookShare) {
            // Only the URL is passed here, while the general share also carries author and
            // content.
            shareFacebook.share(event.url)
        } else if (event is TwitterShare) {
            // Twitter's share page, in the browser or Twitter's app, as the Facebook share opens its own
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?url=" + Uri.encode(event.url))))
        }
    }

    /**
     * Runs for every successful playbackState result, so the previous player is released first and
     * the new one replaces it. The first lambda configures the created player as its receiver.
     */
    private fun setupPlayer(state: PlaybackState) {
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.useController = true
        playerView.showController()

        player?.release()
        player = exoPlayerFactory.create(
            requireActivity(),
            {
                this.playWhenReady = true
                playerView.player = this

                // Drops the subscriptions tied to the old player so the take(1) branches below
                // fire again, once each, for the new player.
                disposables.clear()
                observePlayerState()

                val item = MediaItem.fromUri(state.uri)
                // Resetting the position first and then seeking only when positionMs is set means
                // a saved 42000 ms resumes at 42 s, while a null one starts at the default
                // position.
                this.setMediaItems(listOf(item), true)
                state.positionMs?.let {
                    this.seekTo(it)
                }
            },
            {}
        )
    }

    /**
     * Fed by the view model's state. The corner like button's visibility is also written by
     * updateOverlays, so whichever runs last decides it.
     */
    private fun updateControls(state: PostState) {
        cornerLikeButton.setLoading(false)
        overlayLikeButton.setLoading(false)

        overlayLikeButton.visibility =
            if (state.allowLiking) View.VISIBLE else View.GONE
        cornerLikeButton.visibility =
            if (state.allowLiking) View.VISIBLE else View.GONE
        videoCommentButton.visibility =
            if (state.allowCommenting) View.VISIBLE else View.GONE
        postVideoDivider.visibility =
            if (state.allowSharing) View.VISIBLE else View.GONE
        shareLabel.visibility =
            if (state.allowSharing) View.VISIBLE else View.GONE
        postVideoOptionsBottom.visibility =
            if (state.allowSharing) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()

        if (resumePlayback) {
            player?.play()
        }
    }

    /**
     * Hands the live player to the view model while it still exists, ahead of onDestroyView
     * releasing it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        player?.let {
            viewModel.savePlayerState(it)
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * share() gives the four subscriptions below one upstream subscription to the player view's
     * events. distinctUntilChanged comes after it, so each subscriber drops repeated equal states
     * on its own.
     */
    private fun observePlayerState() {
        val observable = PlayerEvents.combinedStateChanges(playerView)
            .share()
            .distinctUntilChanged()
            .doOnNext(::logState)

        // Fires at most once per player, on the first state carrying an error. If the stream ends
        // without one, firstOrError fails and the onError branch logs it and shows a snackbar. The
        // retry dialog calls viewModel.retry().
        observable
            .filter(::hasError)
            .take(1)
            .firstOrError()
            .doOnSuccess(::onErrorConsumed)
            .subscribeBy(
                onError = { logError("Failed to consume first instance of STATE_ENDED", it) },
                onSuccess = {
                    if (it.error != null) {
                        Log.e(TAG, "Player encountered error", it.error)
                    }

                    playerView.showController()
                    updateOverlays(it)
                    buildErrorDialog { viewModel.retry() }.show()
                }
            )
            .addTo(disposables)

        // The first READY state per player counts as the video starting. postId is a String, so
        // toLong throws if it is not numeric.
        observable
            .filter(::isReady)
            .take(1)
            .firstOrError()
            .doOnSuccess(::onReadyConsumed)
            .subscribeBy(
                onError = { logError("Failed to consume first instance of STATE_READY", it) },
                onSuccess = {
                    postTracker.trackVideoStarted(
                        viewModel.postId.toLong(),
                        viewModel.videoId,
                        viewModel.videoId,
                        isYoutubeVideo = false
                    )
                }
            )
            .addTo(disposables)

        // The first ENDED state per player is tracked as completion, and the controller is shown
        // so replay is reachable.
        observable
            .filter(::isEnded)
            .take(1)
            .firstOrError()
            .doOnSuccess(::onEndedConsumed)
            .subscribeBy(
                onError = { logError("Failed to consume first instance of STATE_ENDED", it) },
                onSuccess = {
                    postTracker.trackVideoCompleted(
                        viewModel.postId.toLong(),
                        viewModel.videoId,
                        viewModel.videoId,
                        isYoutubeVideo = false
                    )

                    playerView.showController()
                    updateOverlays(it)
                }
            )
            .addTo(disposables)

        // Every state, including the ones the one-shot branches handle, redraws the overlays.
        observable
            .subscribeBy(
                onError = { logError("Failed to update overlays", it) },
                onNext = ::updateOverlays
            )
            .addTo(disposables)
    }

    /**
     * bindViews must run before the snackbar view, button setup and observers, since they all
     * touch lateinit views. Observing the view model comes last, so its immediate callbacks find
     * everything bound.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        unlockOrientation()
        enableImmersiveMode()

        val titleConfig = ActionBarConfig.from(view.context)
            .also { it.setTitleVisible(false) }
        bindActionBar(titleConfig, false)

        getFloatingButton()?.visibility = View.GONE

        bindViews(view)

        snackbars = CommentErrorView(view)

        bindLikeButtons()
        setupShareButtons()
        setupCommentButton()

        observeViewModel()
    }

    /**
     * shareType is shared by the three click handlers and the result observer. It remembers the
     * last tapped target, so a failed result offers a retry of that same target, e.g. a failed
     * Twitter tap retries share(TWITTER). A failure before any tap shows no dialog.
     */
    private fun setupShareButtons() {
        var shareType: ShareType? = null

        shareFbButton.setOnClickListener {
            shareType = ShareType.FACEBOOK
            viewModel.share(shareType!!)
        }
        tweetButton.setOnClickListener {
            shareType = ShareType.TWITTER
            viewModel.share(shareType!!)
        }
        shareAllButton.setOnClickListener {
            shareType = ShareType.ALL
            viewModel.share(shareType!!)
        }

        viewModel.shareResult.observeWith(viewLifecycleOwner) { result ->
            if (result.isSuccess) {
                handleEvent(result.getOrThrow())
            } else {
                shareType?.let {
                    buildErrorDialog { viewModel.share(it) }.show()
                }
            }
        }
    }

    /**
     * The progress bar and the state text are always shown or hidden together.
     */
    private fun setPlaybackLoading(isLoading: Boolean) {
        playbackProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        playbackStateInfo.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Converts the position to whole seconds by truncation, e.g. 90500 ms reports 90. With no
     * player it reports 0.
     */
    private fun reportProgress() {
        val progress = player?.currentPosition
            ?.let(TimeUnit.MILLISECONDS::toSeconds)
            ?: 0L

        postTracker.trackVideoProgress(
            viewModel.postId.toLong(),
            viewModel.videoId,
            viewModel.videoId,
            isYoutubeVideo = false,
            progress
        )
    }

    /**
     * Maps playbackState and playWhenReady to overlay visibility. For example, ENDED with
     * playWhenReady false shows the controls overlay and the post options and hides the corner
     * like button. A paused READY state is drawn the same way as IDLE. Any other playbackState
     * value leaves the views unchanged.
     */
    private fun updateOverlays(state: PlayerState) {
        backPressedCallback.isEnabled = state.playWhenReady == true

        when (state.playbackState) {
            Player.STATE_IDLE -> {
                setPlaybackLoading(false)
                videoControlsOverlay.visibility =
                    if (!state.playWhenReady) View.VISIBLE else View.GONE
                postVideoOptionsLayout.visibility = View.GONE

                cornerLikeButton.visibility =
                    if (state.playWhenReady) View.GONE else View.VISIBLE
            }

            Player.STATE_BUFFERING -> {
                setPlaybackLoading(true)
                videoControlsOverlay.visibility = View.VISIBLE
                postVideoOptionsLayout.visibility = View.GONE

                cornerLikeButton.visibility = View.GONE
            }

            Player.STATE_READY -> {
                if (state.isPlaying) {
                    setPlaybackLoading(false)
                    videoControlsOverlay.visibility = View.GONE
                    postVideoOptionsLayout.visibility = View.GONE
                } else {
                    setPlaybackLoading(false)
                    videoControlsOverlay.visibility =
                        if (!state.playWhenReady) View.VISIBLE else View.GONE
                    postVideoOptionsLayout.visibility = View.GONE
                    cornerLikeButton.visibility =
                        if (state.playWhenReady) View.GONE else View.VISIBLE
                }
            }

            Player.STATE_ENDED -> {
                setPlaybackLoading(false)
                videoControlsOverlay.visibility =
                    if (!state.playWhenReady) View.VISIBLE else View.GONE
                postVideoOptionsLayout.visibility =
                    if (state.playWhenReady) View.GONE else View.VISIBLE
                cornerLikeButton.visibility = View.GONE
            }
        }
    }

    /**
     * Each logged error is also surfaced to the user through the snackbar view.
     */
    private fun logError(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
        snackbars.show(throwable)
    }

    /**
     * Assigns every lateinit view field; any access before this call throws.
     */
    private fun bindViews(view: View) {
        rootView = view.findViewById(R.id.root)
        videoControlsOverlay = view.findViewById(R.id.video_controls_overlay)
        playbackProgressBar = view.findViewById(R.id.playback_progress_bar)
        playbackStateInfo = view.findViewById(R.id.playback_state_info)
        playerView = view.findViewById(R.id.playerView)
        postVideoOptionsLayout = view.findViewById(R.id.post_video_options)
        videoCommentButton = view.findViewById(R.id.video_comment_button)
        shareAllButton = view.findViewById(R.id.video_share_all_button_image)
        shareFbButton = view.findViewById(R.id.video_share_fb_button_image)
        tweetButton = view.findViewById(R.id.video_share_twitter_button_image)
        postVideoDivider = view.findViewById(R.id.post_video_divider)
        shareLabel = view.findViewById(R.id.share_label)
        postVideoOptionsBottom = view.findViewById(R.id.post_video_options_bottom)
        overlayLikeButton = view.findViewById(R.id.overlay_like_button)
        cornerLikeButton = view.findViewById(R.id.corner_like_button)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered once per fragment with the fragment as lifecycle owner, so it survives view
        // recreation and is removed when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    /**
     * Subscriptions are cleared first so no state reaches views being torn down. Progress is
     * reported before release because it reads currentPosition. Nulling the field makes later
     * lifecycle calls skip the player.
     */
    override fun onDestroyView() {
        lockPortrait()
        disposables.clear()
        reportProgress()
        player?.release()
        player = null

        super.onDestroyView()
    }

    /**
     * Both observers are bound to the view lifecycle, so they stop with onDestroyView and are
     * re-added on the next onViewCreated.
     */
    private fun observeViewModel() {
        viewModel.playbackState.observe(viewLifecycleOwner) { result ->
            onPlayerSetupResult(result)
        }

        viewModel.state.observe(viewLifecycleOwner) { result ->
            onControlsResult(result)
        }
    }

    /**
     * Both like buttons share one action and one selected state, so they never show different
     * likes.
     */
    private fun bindLikeButtons() {
        cornerLikeButton.setOnClickListener { toggleLike() }
        overlayLikeButton.setOnClickListener { toggleLike() }

        viewModel.liked.observe(viewLifecycleOwner) { onLikedChanged(it) }
    }

    private fun onLikedChanged(liked: Boolean) {
        overlayLikeButton.isSelected = liked
        cornerLikeButton.isSelected = liked
    }

    /**
     * On failure only a snackbar appears and no player is created, leaving any earlier player in
     * place.
     */
    private fun onPlayerSetupResult(result: Result<PlaybackState>) {
        val error = result.exceptionOrNull()

        if (error == null) {
            setupPlayer(result.getOrThrow())
        } else {
            snackbars.show(error)
        }
    }

    /**
     * Same handling as onPlayerSetupResult, but for the controls state.
     */
    private fun onControlsResult(result: Result<PostState>) {
        val error = result.exceptionOrNull()

        if (error == null) {
            updateControls(result.getOrThrow())
        } else {
            snackbars.show(error)
        }
    }

    private fun logState(it: PlayerState) {
        it.toString()
    }

    private fun isEnded(it: PlayerState): Boolean = it.playbackState == Player.STATE_ENDED

    private fun onEndedConsumed(it: PlayerState) {
    }

    private fun isReady(it: PlayerState): Boolean = it.playbackState == Player.STATE_READY

    private fun onReadyConsumed(it: PlayerState) {
    }

    /**
     * Matches any state that carries an error, whatever its playbackState.
     */
    private fun hasError(it: PlayerState): Boolean = it.error != null

    private fun onErrorConsumed(it: PlayerState) {
    }

    /**
     * The positive button runs onRetry; callers call show() on the returned dialog.
     */
    private fun buildErrorDialog(onRetry: () -> Unit): ThemedDialog {
        return showDialogFragment {
            it.setMessage(getString(R.string.something_wrong))
            it.setPositiveText(getString(R.string.retry))
            it.setPositiveClickListener { onRetry() }
        }
    }

    private fun setupCommentButton() {
        videoCommentButton.setOnClickListener { onVideoCommentClicked(it) }
    }

    private fun onVideoCommentClicked(view: View) {
        // Taps are ignored whenever FragmentUtils.canNavigate reports that navigation is not
        // currently allowed.
        if (FragmentUtils.canNavigate(this)) {
            // the post's comments as the wall opens them
            NavigationHandler.from(requireActivity()).openPost(viewModel.postId.toLong(), false)
        }
    }

    /**
     * Lets the video rotate with the device while the view exists; onDestroyView puts portrait
     * back via lockPortrait.
     */
    private fun unlockOrientation() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun lockPortrait() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    companion object {
        private const val TAG = "PostVideoPlayerFragment"

        /**
         * Builds the arguments under the keys videoId, postId and liked. postId is kept as a
         * String and converted with toLong wherever it is tracked or navigated to.
         */
        fun createArguments(
            videoId: String,
            postId: String,
            liked: Boolean
        ): Bundle = bundleOf(
            "videoId" to videoId,
            "postId" to postId,
            "liked" to liked
        )
    }

    @AndroidEntryPoint(PostVideoPlayerFragment::class)
    class EntryPoint : Hilt_PostVideoPlayerFragment_EntryPoint()
}
