/*
 * Plays one feed video in a PlayerView backed by an ExoPlayer that each holder builds and owns.
 * bindVideo stores the id and starts an asynchronous URL lookup, served from a per-holder cache or
 * from VideoRepository on the io scheduler, and the result prepares the player on the main thread.
 * The player lives until the CompositeDisposable passed in is cleared, which calls release through
 * the Disposable registered in init.
 */
package app.wall.immersive

import android.util.Log
import android.view.View
import androidx.collection.LruCache
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.atomic.AtomicBoolean
import uk.co.valroro.disciple.core.repository.video.VideoRepository
import uk.co.valroro.disciple.core.repository.video.model.entity.UrlVideo
import uk.co.valroro.lippert.R

class VideoPlayerViewHolder(
    itemView: View,
    compositeDisposable: CompositeDisposable,
    private val videoRepository: VideoRepository,
    configure: (PlayerView) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private val exoPlayer = ExoPlayer.Builder(itemView.context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(itemView.context)
                .setDataSourceFactory(
                    DefaultDataSource.Factory(itemView.context, createDataSourceFactory())
                )
        )
        .build()

    private var videoId: Long? = null
    private val playerView: PlayerView = itemView.findViewById(R.id.playerView)
    private val restartView: View = itemView.findViewById(R.id.restart)
    /**
     * Holds up to 10 id-to-URL entries for this holder only; failed lookups are never stored.
     */
    private val urlCache: LruCache<Long, String> = LruCache(10)
    private var loadDisposable = Disposables.disposed()
    private val released = AtomicBoolean(false)

    init {
        configure(playerView)
        playerView.player = exoPlayer
        compositeDisposable.add(object : Disposable {
            override fun isDisposed() = released.get()
            override fun dispose() = release()
        })
    }

    fun bindVideo(videoId: Long) {
        this.videoId = videoId
        loadAndPlay(videoId)
    }

    /**
     * Runs while the player is built, so each new holder installs a fresh process-wide default
     * CookieHandler accepting cookies only from the original server.
     */
    fun createDataSourceFactory(): DataSource.Factory {
        CookieHandler.setDefault(CookieManager().apply {
            setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        })
        return DefaultHttpDataSource.Factory()
    }

    private fun loadAndPlay(
        videoId: Long,
        configure: (ExoPlayer) -> Unit = { }
    ) {
        // Disposing the previous load means only the latest request can change the views or the
        // player.
        loadDisposable.dispose()
        loadDisposable = loadVideoUrl(videoId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { e ->
                    Log.w("Media3PlayerViewHolder", "Failed to load player", e)
                    restartView.visibility = View.VISIBLE
                    playerView.visibility = View.GONE
                    restartView.setOnClickListener {
                        // Retries with the same id and configure block, so a pending seek and play
                        // survive the failure.
                        loadAndPlay(videoId, configure)
                    }
                },
                onSuccess = { url ->
                    restartView.visibility = View.GONE
                    playerView.visibility = View.VISIBLE
                    prepareAndPlay(url, configure)
                }
            )
    }

    /**
     * A cache hit returns at once; a miss fetches on io, maps to the URL and caches it on success.
     */
    fun loadVideoUrl(videoId: Long): Single<String> {
        val cachedUrl = urlCache.get(videoId)
        val urlLoader = if (cachedUrl == null) {
            videoRepository.getVideoUrl(videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.extractUrl() }
                .doOnSuccess { url -> urlCache.put(videoId, url) }
        } else {
            Single.just(cachedUrl)
        }
        return urlLoader
    }

    private fun UrlVideo.extractUrl() = url

    private fun prepareAndPlay(url: String, configure: (ExoPlayer) -> Unit) {
        // Resetting the position starts from the beginning; configure runs before prepare, and
        // playback starts only if configure calls play or play-when-ready is already set.
        exoPlayer.setMediaItems(listOf(MediaItem.fromUri(url)), true)
        configure(exoPlayer)
        exoPlayer.prepare()
    }

    private fun release() {
        loadDisposable.dispose()
        exoPlayer.release()
        // With videoId cleared, a later play request that finds the player idle returns early.
        videoId = null
        released.set(true)
    }

    /**
     * startTime is in milliseconds. Idle: reload the bound video, seeking and playing as it is
     * set; with no id nothing happens. Buffering or ready: optional seek, then play. Ended: seek
     * to startTime or 0, so an ended clip restarts from 0.
     */
    fun handlePlayRequest(startTime: Long? = null) {
        when (exoPlayer.playbackState) {
            Player.STATE_IDLE -> {
                val videoId = videoId ?: return
                loadAndPlay(videoId) {
                    if (startTime != null) exoPlayer.seekTo(startTime)
                    exoPlayer.play()
                }
            }
            Player.STATE_BUFFERING, Player.STATE_READY -> {
                if (startTime != null) exoPlayer.seekTo(startTime)
                exoPlayer.play()
            }
            Player.STATE_ENDED -> {
                exoPlayer.seekTo(startTime ?: 0L)
                exoPlayer.play()
            }
            else -> {
                // Do nothing
            }
        }
    }

    fun getPlaybackPosition() = exoPlayer.currentPosition

    fun pause() = exoPlayer.pause()
}
