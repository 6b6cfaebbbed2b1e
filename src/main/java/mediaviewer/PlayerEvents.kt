package mediaviewer

import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import io.reactivex.Observable

object PlayerEvents {
    /**
     * The state of the view's player now and after each of its changes, while subscribed. Playback
     * is wanted while the player would play what it has: not before it is prepared, nor once it ended.
     */
    fun combinedStateChanges(playerView: PlayerView): Observable<PlayerState> = Observable.create { emitter ->
        val player = playerView.player ?: return@create emitter.onComplete()
        fun state() = PlayerState(player.playWhenReady && player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED, player.playbackState, player.isPlaying, player.playerError)
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = emitter.onNext(state())
        }
        player.addListener(listener)
        emitter.setCancellable { player.removeListener(listener) }
        emitter.onNext(state())
    }
}
