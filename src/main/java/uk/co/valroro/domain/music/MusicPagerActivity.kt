/*
 * Shows the community's albums in a pager above a small player bar. Albums load from
 * MusicRepository into the pager once they arrive. play sets the playback context on the
 * activity-scoped PlayerViewModel and, the first time, starts and binds MediaPlayerService3, whose
 * connection hands the service to the view model and starts its progress timer. The bar observes
 * the view model's state, and onDestroy disposes the load, stops the timer and unbinds.
 */
package uk.co.valroro.domain.music

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.platform.MusicLinkHelper
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import music.MusicRepository
import player.PlayerViewModel
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbumTrack
import uk.co.valroro.domain.music.player.service.MediaPlayerService3
import uk.co.valroro.domain.music.trackview.MusicTrackFragment
import uk.co.valroro.lippert.R

/**
 * The music section: the community's albums, one page each with its tracks, over the player of the
 * track that plays (started with [EXTRA_TRACK], or from a page's track).
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MusicPagerActivity : Hilt_MusicPagerActivity() {

    @Inject lateinit var musicRepository: MusicRepository

    private val playerViewModel: PlayerViewModel by viewModels()
    /**
     * Starts disposed so onDestroy can dispose it even if onCreate never subscribed.
     */
    private var albums: Disposable = Disposable.disposed()
    /**
     * True once bindService has succeeded; play then skips binding, and onDestroy unbinds.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as MediaPlayerService3.LocalBinder).service
            playerViewModel.bind(service, service.playbackSubject)
            playerViewModel.startProgressTimer()
        }

        override fun onServiceDisconnected(name: ComponentName?) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_pager)
        val pager = findViewById<ViewPager2>(R.id.music_pager)
        // The pager gets its adapter only when the albums arrive on the main thread; an error is
        // only printed, which leaves the pager empty.
        albums = musicRepository.getAlbums().observeOn(AndroidSchedulers.mainThread())
            .subscribe({ pager.adapter = AlbumPages(it) }, Throwable::printStackTrace)

        // If getService returns null, the tap does nothing.
        findViewById<Button>(R.id.player_toggle).setOnClickListener { playerViewModel.getService()?.togglePlayback() }
        findViewById<Button>(R.id.player_service).setOnClickListener {
            playerViewModel.state.value?.track?.track?.let { MusicLinkHelper(this).openAlbum(it) }
        }
        playerViewModel.state.observe(this) { state ->
            findViewById<TextView>(R.id.player_title).text = state.track?.track?.title
            findViewById<Button>(R.id.player_toggle).setText(if (state.isPlaying) R.string.pause else R.string.play)
        }
        // A track passed in the intent starts playing as the activity opens.
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<MusicAlbumTrack>(EXTRA_TRACK)?.let(::play)
    }

    /** Plays [track], binding to the player's service the first time. */
    fun play(track: MusicAlbumTrack) {
        // The context is set before binding, so it is already in the view model when the
        // connection calls bind.
        playerViewModel.setPlaybackContext(track.album, track, true, true)
        if (bound) {
            playerViewModel.ensureTrackPlaying()
        } else {
            val service = Intent(this, MediaPlayerService3::class.java)
            // The service is started as well as bound, so it can keep running after this activity
            // unbinds in onDestroy.
            startService(service)
            // If binding fails, bound stays false and the next play tries again.
            bound = bindService(service, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onDestroy() {
        albums.dispose()
        playerViewModel.stopProgressTimer()
        if (bound) unbindService(connection)
        super.onDestroy()
    }

    /**
     * Hosted by the activity, with one MusicTrackFragment per album; inside this class its albums
     * list shadows the activity's albums Disposable.
     */
    private inner class AlbumPages(private val albums: List<MusicAlbum>) : FragmentStateAdapter(this) {
        override fun getItemCount() = albums.size

        override fun createFragment(position: Int): Fragment =
            MusicTrackFragment().apply { arguments = MusicTrackFragment.newArguments(albums[position]) }
    }

    companion object {
        const val EXTRA_TRACK = "TRACK"
    }
}
