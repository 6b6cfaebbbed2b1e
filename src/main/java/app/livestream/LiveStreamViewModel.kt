/*
 * Drives a live-stream screen through two LiveData values: a screen-level State (loading,
 * preparing, paywalled, ready with a player, or error) and a separate player state. On
 * construction it fetches the required subscriptions. With none, it shows a holding message, waits
 * for the stream manager to report LIVE with a stream id, fetches the stream URL and builds a
 * BroadcastPlayer, then emits StreamReady once the player reports its dimensions. Player callbacks
 * and stream-manager events both feed changeState, which filters transitions. A 60-second timer
 * restarted on each LIVE event publishes OFF if the stream is still LIVE or STANDBY; onCleared
 * disposes every subscription and closes the player.
 */
package app.livestream

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.livechat.ChatStatus
import com.bambuser.broadcaster.BroadcastPlayer
import com.bambuser.broadcaster.PlayerState
import groups.GroupsRepository
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import retrofit2.HttpException
import app.livestream2.LiveStreamManager
import app.livestream2.LiveStreamRequest
import app.livestream.LiveStreamState as LivePlayerState
import app.livestream2.LiveStreamState
import app.billing.domain.AccountSource
import billing.RestoreOwnedSubscriptions
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.service.messaging.dto.LiveStreamStateDto
import uk.co.valroro.domain.livechat.data.GetLiveStreamRequiredSubscription
import uk.co.valroro.lippert.R

class LiveStreamViewModel(
    private val application: Application,
    private val appRepository: AppRepository,
    private val liveStreamRepository: LiveStreamManager,
    private val chatRepository: ChatRepository,
    private val getLiveStreamRequiredSubscription: GetLiveStreamRequiredSubscription,
    private val broadcastPlayerFactory: BroadcastPlayerFactory,
    groupsRepository: GroupsRepository,
    private val playerDimensions: PlayerDimensions,
    private val restoreOwnedSubscriptions: RestoreOwnedSubscriptions,
) : ViewModel() {
    /**
     * The single current player; createPlayer closes the previous one when replacing it, and
     * onCleared closes the last.
     */
    private var player: BroadcastPlayer? = null
    private val mutableState = MutableLiveData<State>()
    val state: LiveData<State> = mutableState
    private val mutablePlayerState = MutableLiveData<LivePlayerState?>()
    val playerState: LiveData<LivePlayerState?> = mutablePlayerState

    /**
     * Starts as an already-disposed placeholder, so calling dispose() before the first real
     * assignment does nothing.
     */
    private var finisherSubscription: Disposable = Disposables.disposed()
    private var stateSubscription: Disposable = Disposables.disposed()

    private val disposables = CompositeDisposable()
    /**
     * Bridges the player observer callback into Rx; it is shared by every player that createPlayer
     * builds.
     */
    private val broadcastLoadedSubject = PublishSubject.create<OnBroadcastLoaded>()

    private val observer: BroadcastPlayer.Observer =
        object : BroadcastPlayer.Observer {

            override fun onBroadcastLoaded(
                live: Boolean,
                width: Int,
                height: Int
            ) {
                "onBroadcastLoaded(live=$live, width=$width, height=$height)"
                // Only the dimensions are forwarded; the live flag is not used.
                broadcastLoadedSubject.onNext(OnBroadcastLoaded(width, height))
            }

            override fun onStateChange(state: PlayerState?) {
                onPlayerStateChanged(state)
            }
        }

    init {
        // The disposable returned by groupUpdates() is held until onCleared clears the composite.
        groupsRepository.groupUpdates().addTo(disposables)
        observeLiveStreamState()
        observeChatStatus()
        observeStates()
    }

    private fun observeLiveStreamState() {
        // Events pass only while the screen state is StreamReady, so LIVE or STANDBY events that
        // arrive before a player exists are not handled here; errors are swallowed.
        liveStreamRepository.stateObservable
            .filter { state.value is State.Available.StreamReady }
            .subscribeBy(
                onNext = { streamState ->
                    handleLiveStreamState(streamState)
                    onStreamStateChanged(streamState)
                },
                onError = { }
            )
            .addTo(disposables)
    }

    private fun onStreamStateChanged(streamState: LiveStreamState) {
        "exoPlayerFragmentVM on stream state changed ${streamState.dto.name}"
        // Without a current player state nothing happens; otherwise the player state's own
        // transition for the DTO picks the next state, which still goes through the changeState
        // rules.
        playerState.value?.let { state ->
            changeState(state.transition(streamState.dto))
        }
    }

    private fun onPlayerStateChanged(broadcastState: PlayerState?) {
        broadcastState ?: return

        val state = liveStreamRepository.getState()
        // if the live stream is turned off (stream already closed/ended) no state event form player should be accepted
        if (state.dto == LiveStreamStateDto.OFF) {
            return
        }

        when (broadcastState) {
            PlayerState.BUFFERING, PlayerState.LOADING, PlayerState.CONSTRUCTION -> changeState(LivePlayerState.Buffering)
            PlayerState.PLAYING, PlayerState.PAUSED -> changeState(LivePlayerState.Live)
            PlayerState.ERROR -> changeState(LivePlayerState.Error(PlayerError.StreamError))
            // Completion or close does not set a player state directly; it reports OFF to the
            // manager, and once OFF is current every later player event is ignored by the check
            // above.
            PlayerState.COMPLETED, PlayerState.CLOSED -> {
                liveStreamRepository.publishOff()
            }
            else -> {
            }
        }
    }

    private fun changeState(newState: LivePlayerState) {
        val prevPlayerState = playerState.value

        "$ Requesting state change from: $prevPlayerState to: ${newState.javaClass.simpleName}"

        // Equal states, such as two Live objects, are dropped without posting.
        if (prevPlayerState == newState) {
            "Requesting the same state ${newState.javaClass.simpleName}"
            return
        }
        // Buffering never replaces an Error caused by StreamError or UserConnectivity; for
        // example, Error(StreamError) followed by a player BUFFERING event keeps
        // Error(StreamError). An Error arriving after Finished keeps Finished, and any state not
        // listed here keeps the previous value.
        val stateToSet = when (newState) {
            LivePlayerState.Finished -> newState
            LivePlayerState.Starting -> newState
            LivePlayerState.Live -> newState
            LivePlayerState.Buffering -> {
                if (prevPlayerState is LivePlayerState.Error) {
                    when (prevPlayerState.playerError){
                        PlayerError.StreamError, PlayerError.UserConnectivity -> prevPlayerState
                        else -> newState
                    }
                } else {
                    newState
                }
            }
            is LivePlayerState.Error -> {
                if (prevPlayerState is LivePlayerState.Finished) {
                   LivePlayerState.Finished
                } else {
                    newState
                }
            }
            else -> prevPlayerState
        }
        "setting new state to player ${prevPlayerState?.javaClass?.simpleName} ${stateToSet?.javaClass?.simpleName}"
        // postValue lets player callbacks and background threads set the value; posts made in
        // quick succession may reach observers only as the last one.
        mutablePlayerState.postValue(stateToSet)
    }

    private fun handleLiveStreamState(streamState: LiveStreamState) {
        when (streamState.dto) {
            // Each LIVE event cancels and restarts the 60-second finisher.
            LiveStreamStateDto.LIVE -> scheduleStreamFinish()
            // STANDBY cancels any pending finisher and publishes OFF at once.
            LiveStreamStateDto.STANDBY -> {
                finisherSubscription.dispose()
                liveStreamRepository.publishOff()
            }
            else -> "Stream received ${streamState.dto}"
        }
    }

    private fun observeStreamUrl(): Single<State> {
        // Takes the first LIVE event that has a stream id. Maybe.fromCallable completes empty for
        // a null id, so such events are skipped, and singleOrError fails if the stream ends before
        // one arrives.
        return liveStreamRepository.stateObservable
            .doOnNext { "Looking for live stream state. Received $it" }
            .filter { it.dto == LiveStreamStateDto.LIVE }
            .flatMapMaybe { Maybe.fromCallable { it.streamId } }
            .take(1)
            .singleOrError()
            .flatMap { streamId -> getStreamUrl(streamId) }
    }

    private fun scheduleStreamFinish() {
        finisherSubscription.dispose() // in case we entered LIVE before
        finisherSubscription = Single.timer(60, TimeUnit.SECONDS)
            .subscribeBy(
                onSuccess = {
                    when (liveStreamRepository.getState().dto) {
                        // Checked when the timer fires: OFF is published only if the manager still
                        // reports LIVE or STANDBY.
                        LiveStreamStateDto.LIVE, LiveStreamStateDto.STANDBY ->
                            liveStreamRepository.publishOff()
                        else -> { /* ignore */
                        }
                    }
                },
                onError = { }
            )
    }

    private fun handleStreamError(e: Throwable, streamId: String): Single<State> {
        return if (e is HttpException) {
            // Only HTTP 404 restores owned subscriptions and retries once; the retry calls
            // initializeStream directly, so its own failure propagates without another retry.
            if (e.code() == 404) {
                restoreOwnedSubscriptions().andThen(
                    initializeStream(streamId)
                )
            } else {
                Single.error(e)
            }
        } else {
            Single.error(e)
        }
    }

    private fun getStreamUrl(streamId: String) =
        initializeStream(streamId)
            .onErrorResumeNext { e: Throwable ->
                Log.w(TAG, "Received error while fetching live stream url", e)
                handleStreamError(e, streamId)
            }
            .doOnSuccess { url -> "Fetched stream url for streamId=$streamId url=$url" }

    /**
     * The URL fetch is subscribed on the io scheduler, so player creation runs on whichever thread
     * delivers the fetch result.
     */
    private fun initializeStream(streamId: String): Single<State> =
        liveStreamRepository.fetchStreamUrl(streamId)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { "Fetching stream url for streamId=$streamId" }
            .flatMap { request -> loadPlayerForRequest(request) }

    /**
     * The new player is created and loaded before the old one is closed; the returned observable
     * is the shared subject, not one tied to this player.
     */
    private fun createPlayer(request: LiveStreamRequest): Pair<BroadcastPlayer, Observable<OnBroadcastLoaded>> {
        val player = broadcastPlayerFactory.create(request.url, request.streamId, observer)
        this.player?.close()
        this.player = player
        player.load()
        return player to broadcastLoadedSubject
    }

    private fun loadPlayerForRequest(request: LiveStreamRequest): Single<State> {
        val (player, onLoadedStream) = createPlayer(request)
        return onLoadedStream
            .take(1)
            .singleOrError()
            .map { (width, height) ->
                val ratio = playerDimensions.ratioFor(width, height)
                "Received stream of width=$width height=$height ratio=$ratio"
                State.Available.StreamReady(player, ratio)
            }
    }

    private fun getStartingSoonState(): State.Available.PreparingStream {
        // Falls back to the bundled "starting soon" string when the repository has no holding
        // message.
        val message = appRepository.liveStreamHoldingMessage()
            ?: application.getString(R.string.livestream_status_starting_soon)

        return State.Available.PreparingStream(message)
    }

    private fun stateStream(): Observable<State> {
        // An empty list means no subscription is required: PreparingStream is emitted, then the
        // StreamReady produced by observeStreamUrl. A non-empty list yields BehindPaywall.
        val checkStreaming = getLiveStreamRequiredSubscription.fetchRequiredSubscriptions()
            .toObservable()
            .flatMap<State> { requiredSubscriptions ->
                if (requiredSubscriptions.isEmpty()) {
                    Observable.just<State>(getStartingSoonState()).concatWith(observeStreamUrl())
                }  else {
                    Observable.just(State.Available.BehindPaywall(requiredSubscriptions))
                }
            }

        // Loading is emitted first, followed by whatever the subscription check produces.
        return Observable.just<State>(State.Loading).mergeWith(checkStreaming)
    }

    /**
     * Public so the retry action carried by State.Error can call it; the previous subscription is
     * disposed first, so only one runs at a time.
     */
    fun observeStates() {
        stateSubscription.dispose()
        // takeUntil emits BehindPaywall and then ends the stream; any failure posts State.Error
        // with this method as its retry.
        stateSubscription = stateStream()
            .subscribeOn(Schedulers.io())
            .doOnNext { state -> "loadState() $state" }
            .takeUntil { state -> state is State.Available.BehindPaywall }
            .subscribeBy(
                onNext = mutableState::postValue,
                onError = { error ->
                    Log.e(TAG, "Failed to load live stream state", error)
                    mutableState.postValue(State.Error(error, ::observeStates))
                }
            )
    }

    fun selectStream(streamId: String?) {
        // Null or empty ids are ignored and the subscribed id is left as it was.
        if (streamId.isNullOrEmpty()) {
            return
        }
        liveStreamRepository.setSubscribedStreamId(streamId)
    }

    private fun observeChatStatus() {

        // The first NOT_ALLOWED_FREE_USER status publishes OFF and posts BehindPaywall. If the
        // chat stream ends without that status, singleOrError fails, and the error is swallowed.
        chatRepository.chatStatus()
            .doOnError { Log.e(TAG, "Received error while observing chat status") }
            .filter { it == ChatStatus.NOT_ALLOWED_FREE_USER }
            .take(1)
            .singleOrError()
            .doOnSuccess {}
            .doOnSuccess {
                liveStreamRepository.publishOff()
            }
            .flatMap {
                // An empty subscription list is replaced by the fallback account source, so the
                // paywall always lists at least one entry.
                getLiveStreamRequiredSubscription.fetchRequiredSubscriptions()
                    .map { requiredSubscriptions ->
                        requiredSubscriptions.takeIf { it.isNotEmpty() }
                            ?: listOf(AccountSource.fallback())
                    }
                    .map { State.Available.BehindPaywall(it) }
            }
            .subscribeBy(onSuccess = mutableState::postValue, onError = { })
            .addTo(disposables)
    }

    /**
     * Only unbinds the surface; the player stays loaded for a later reattach.
     */
    fun detachSurface() {
        player?.setSurfaceView(null)
    }

    override fun onCleared() {
        // Subscriptions are disposed before the player is closed, and the subscribed stream id is
        // cleared last.
        stateSubscription.dispose()
        disposables.clear()
        player?.close()
        finisherSubscription.dispose()

        liveStreamRepository.clearSubscribedStreamId()
    }

    companion object {
        private const val TAG = "LiveStream:LiveStreamViewModel"
    }

    sealed class State {
        object Loading : State()
        /**
         * action holds the retry callback, which observeStates sets to itself.
         */
        data class Error(val throwable: Throwable, val action: (() -> Unit)?) : State()

        sealed class Available : State() {
            /**
             * Reports whether this state is the paywall variant.
             */
            fun isBehindPaywall() = this is State.Available.BehindPaywall

            /**
             * The state holds the live player itself, so observers render from this instance.
             */
            data class StreamReady(val player: BroadcastPlayer, val dimensionRatio: String) : Available()
            data class PreparingStream(val message: CharSequence) : Available()
            data class BehindPaywall(
                val requiredSubscriptions: List<AccountSource>
            ) : Available()
        }
    }

    /**
     * Destructured into width and height in loadPlayerForRequest.
     */
    data class OnBroadcastLoaded(val width: Int, val height: Int)
}
