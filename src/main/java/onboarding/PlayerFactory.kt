/*
 * Builds ExoPlayers. By default the data source factory passes through unchanged and the builder
 * is left as it is.
 */
package onboarding

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer

interface PlayerFactory {
    fun createPlayer(
        context: Context,
        onDataSourceFactory: (DataSource.Factory) -> DataSource.Factory = IdentityDataSourceFactory,
        configure: (ExoPlayer.Builder) -> Unit = NoOpConfigure,
    ): ExoPlayer
}
