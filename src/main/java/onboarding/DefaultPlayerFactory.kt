/*
 * Builds an ExoPlayer whose media sources load through a DefaultDataSource backed by an HTTP
 * factory. The caller can wrap that data source factory and can then adjust the builder before
 * build() runs.
 */
package onboarding

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import android.content.Context
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer

class DefaultPlayerFactory : PlayerFactory {
    override fun createPlayer(
        context: Context,
        onDataSourceFactory: (DataSource.Factory) -> DataSource.Factory,
        configure: (ExoPlayer.Builder) -> Unit,
    ): ExoPlayer {
        val builder = ExoPlayer.Builder(context).apply {
            setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(onDataSourceFactory(createDataSourceFactory(context))))
        }

        // configure runs after the media source factory is set, so a caller that sets its own
        // media source factory replaces the default one.
        configure(builder)
        val player = builder.build()

        return player
    }

    /**
     * Each call installs a new CookieManager as the process default, so cookies held by an earlier
     * manager are no longer used.
     */
    fun createDataSourceFactory(context: Context): DataSource.Factory {
        // Installs a process-wide cookie handler so HTTP requests keep cookies set by the origin server.
        CookieManager().also {
            it.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
            CookieHandler.setDefault(it)
        }

        val httpDataSourceFactory = DefaultHttpDataSource.Factory()

        return DefaultDataSource.Factory(context, httpDataSourceFactory)
    }
}
