/*
 * Holds playback state for the player screen and forwards commands to a MediaPlayerService3 that
 * it reaches only through a weak reference. Callers set the album, track and flags with
 * setPlaybackContext before bind, because bind calls ensureTrackPlaying with that context straight
 * away. After bind, each PlaybackState emitted by the given BehaviorSubject is copied into the
 * state LiveData on the main thread. A java.util.Timer calls updateProgress every 500 ms between
 * startProgressTimer and stopProgressTimer, and onCleared cancels the timer, clears the reference
 * and disposes the subscription.
 */
package player

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import playback.PlaybackState
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbumTrack
import uk.co.valroro.domain.music.player.service.MediaPlayerService3

class PlayerViewModel : ViewModel() {
    /**
     * Weak so this view model does not keep the service alive; getService returns null once the
     * service is collected or the reference is cleared.
     */
    var mediaPlayerServiceRef: WeakReference<MediaPlayerService3>? = null

    val state = MutableLiveData<PlaybackState>()
    /**
     * Starts out disposed so the first bind can dispose it without a null check.
     */
    private var disposable: Disposable = Disposable.disposed()

    private var progressTimer: Timer? = null
    private var progressTimerTask: TimerTask? = null
    private var currentAlbum: MusicAlbum? = null
    private var currentTrack: MusicAlbumTrack? = null
    private var autoPlay: Boolean = false
    private var showFullPlayer: Boolean = false


    /**
     * Sets params to start album with
     */
    fun setPlaybackContext(
        album: MusicAlbum?,
        track: MusicAlbumTrack?,
        autoPlay: Boolean?,
        showFullPlayer: Boolean?
    ) {
        currentAlbum = album
        currentTrack = track
        this.autoPlay = autoPlay ?: false

        this.showFullPlayer = showFullPlayer ?: false
    }

    /**
     * Starts the current track unless the service is already playing it.
     */
    fun ensureTrackPlaying() {
        val service = getService()
        val playingTrack = service?.playingTrack()

        // Also true when both ids are null, for example when there is no current track and nothing
        // is playing.
        val isSameTrack = currentTrack?.id == playingTrack?.id

        // A null playing track or a different id starts currentTrack; when there is no current
        // track, nothing happens in either case.
        when {
            playingTrack == null -> currentTrack?.let { track -> getService()?.playTrack(track) }
            !isSameTrack -> currentTrack?.let { track -> getService()?.playTrack(track) }
        }
    }

    override fun onCleared() {
        progressTimer?.cancel()
        mediaPlayerServiceRef?.clear()
        disposable.dispose()
    }

    /**
     * Start checking time position with 500ms interval
     */
    fun startProgressTimer() {
        progressTimer?.cancel()
        // A cancelled Timer cannot schedule again and a TimerTask cannot be scheduled twice, so
        // each start builds a new task and a new Timer.
        progressTimerTask = object : TimerTask() {
            override fun run() {
                if (getService() == null) {
                    return
                }

                getService()?.updateProgress()
            }
        }

        progressTimer = Timer()

        // The first run happens immediately (delay 0), then every 500 ms on the Timer's own
        // background thread.
        progressTimer?.schedule(progressTimerTask, 0, 500)
    }


    /**
     * Starts listening to MediaPlayerService updates and notify UI
     */
    fun bind(service: MediaPlayerService3, playbackSubject: BehaviorSubject<PlaybackState>) {
        mediaPlayerServiceRef = WeakReference(service)

        ensureTrackPlaying()
        service.publishState()

        // Drops the previous subscription so that repeated binds do not stack observers.
        disposable.dispose()

        val stateUpdateScheduler = AndroidSchedulers.mainThread()

        val playbackStateSubscription =
            playbackSubject.subscribeOn(Schedulers.io()).observeOn(stateUpdateScheduler).subscribeBy({ }) {
                state.value = it
            }

        disposable = playbackStateSubscription
    }

    /**
     * Stops watching Service's time position
     */
    fun stopProgressTimer() {
        progressTimerTask?.cancel()
        progressTimer?.cancel()

        // Playback is stopped only when the context was set with autoPlay true.
        if (autoPlay)
            getService()?.stopPlayback()
    }

    fun refresh() {
        getService()?.publishState()
    }

    fun getService() = mediaPlayerServiceRef?.get()

    companion object
}
