package mediaviewer

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import javax.inject.Inject
import onboarding.PlayerFactory

/** The post video player's player: built as [PlayerFactory] builds it ([configure] its builder), then [setup] on it. */
class ExoPlayerFactory @Inject constructor(private val playerFactory: PlayerFactory) {
    fun create(context: Context, setup: ExoPlayer.() -> Unit, configure: (ExoPlayer.Builder) -> Unit): ExoPlayer =
        playerFactory.createPlayer(context, configure = configure).apply(setup)
}
