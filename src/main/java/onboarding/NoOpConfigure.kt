/*
 * Builder hook that leaves the ExoPlayer.Builder unchanged; used as PlayerFactory's default.
 */
package onboarding

import androidx.media3.exoplayer.ExoPlayer

object NoOpConfigure : (ExoPlayer.Builder) -> Unit {
    override fun invoke(
        builder: ExoPlayer.Builder
    ) {
    }
}
