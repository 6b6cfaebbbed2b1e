package uk.co.valroro.domain.music.player.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.media3.exoplayer.ExoPlayer

/**
 * Plays the community's music in the background. The home screens send it the action "pause" when
 * something else is to be heard (a video, a live stream).
 */
class MediaPlayerService3 : Service() {

    /** The player of the track that the music screens started; none until they start one. */
    private var player: ExoPlayer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_PAUSE) player?.pause()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    companion object {
        const val ACTION_PAUSE = "pause"
    }
}
