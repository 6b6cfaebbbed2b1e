package uk.co.valroro.domain.music.player.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.reactivex.rxjava3.subjects.BehaviorSubject
import playback.PlaybackState
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbumTrack

/**
 * Plays the community's music in the background. The home screens send it the action "pause" when
 * something else is to be heard (a video, a live stream); the music screens bind to it.
 */
class MediaPlayerService3 : Service() {

    /** The player of the track that the music screens started; none until they start one. */
    private var player: ExoPlayer? = null
    private var track: MusicAlbumTrack? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** What is playing, each time that changes or the progress is asked for. */
    val playbackSubject: BehaviorSubject<PlaybackState> = BehaviorSubject.create()

    inner class LocalBinder : Binder() {
        val service: MediaPlayerService3 get() = this@MediaPlayerService3
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_PAUSE) player?.pause()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    fun playingTrack(): MusicAlbumTrack? = track

    fun playTrack(track: MusicAlbumTrack) {
        val url = track.track?.fileUrl ?: return
        this.track = track
        val player = player ?: ExoPlayer.Builder(this).build().also {
            it.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) = publishState()
            })
            player = it
        }
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
        publishState()
    }

    /** Plays again what was paused, or pauses what plays. */
    fun togglePlayback() {
        val player = player ?: return
        if (player.playWhenReady) player.pause() else player.play()
        publishState()
    }

    fun stopPlayback() = mainHandler.post {
        player?.stop()
        publishState()
    }

    /** Called from the progress timer's thread: the player is asked on its own. */
    fun updateProgress() = mainHandler.post { publishState() }

    fun publishState() {
        val player = player
        playbackSubject.onNext(
            PlaybackState(track, player?.playWhenReady == true && player.playbackState != Player.STATE_IDLE,
                player?.currentPosition ?: 0L, player?.duration?.coerceAtLeast(0L) ?: 0L)
        )
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    companion object {
        const val ACTION_PAUSE = "pause"
    }
}
