/*
 * Plays a looping, full-screen welcome video from a URL passed in the launch intent, with a mute
 * checkbox and a continue button. Views and listeners are wired once in onCreate. The player is
 * built in onStart, released in onStop, and paused and resumed in onPause and onResume. The mute
 * state lives in IntroViewModel and is pushed to the player whenever a player is created or the
 * checkbox changes. Contract launches EntryPoint and maps RESULT_OK to true.
 */
package uk.co.valroro.feature.onboarding.ui

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import calligraphy.wrapCalligraphy
import ui.wrapContext
import onboarding.IntroViewModel
import onboarding.PlayerFactory
import onboarding.attachCache
import androidx.media3.exoplayer.ExoPlayer
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import resources.R

abstract class WelcomeVideoActivity : AppCompatActivity() {

    /**
     * The outer class is abstract, so Contract starts this nested subclass and Hilt injects into
     * it.
     */
    @AndroidEntryPoint(WelcomeVideoActivity::class)
    internal class EntryPoint : Hilt_WelcomeVideoActivity_EntryPoint()

    private lateinit var pageRoot: View
    private lateinit var progressContainer: View
    private lateinit var playerView: PlayerView
    private lateinit var continueButton: View
    private lateinit var muteSwitch: CheckBox
    private lateinit var muteSwitchContainer: View

    private var player: ExoPlayer? = null
    /**
     * Set by Hilt during super.onCreate, before onStart reads it through createExoPlayer.
     */
    @Inject lateinit var exoPlayerFactory: PlayerFactory

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // Every state except STATE_IDLE counts here, so the progress container shows only
            // while idle and the video view shows in the other three states.
            val isBuffering = state == Player.STATE_BUFFERING || state == Player.STATE_READY || state == Player.STATE_ENDED
            progressContainer.isVisible = !isBuffering
            playerView.isVisible = isBuffering
        }
    }

    /**
     * Each access builds a new delegate, but it resolves against this activity's ViewModelStore,
     * so the same IntroViewModel comes back and the factory runs only on first creation.
     */
    val welcomeViewModel: IntroViewModel
        get() {
            val factory = viewModelFactory {
                initializer { IntroViewModel(applicationContext as Application) }
            }
            val viewModel: IntroViewModel by viewModels { factory }
            return viewModel
        }

    /**
     * Initiate Exo Player
     */
    fun setupPlayer() {
        // Runs on every onStart after onStop released the previous player; REPEAT_MODE_ONE loops
        // the single item.
        player = createExoPlayer().apply {
            this.playWhenReady = true
            this.repeatMode = Player.REPEAT_MODE_ONE
            this.addListener(playerListener)
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            playerView.player = this
            playerView.useController = false
            playerView.hideController()
            // initialUrl throws if the extra is missing; true resets playback to the start.
            this.setMediaItems(listOf(MediaItem.fromUri(initialUrl)), true)
            this.prepare()
        }
    }

    /**
     * Configures Nav bar colors.
     */
    fun configureNavigationBar() {
        val navBarColor = ContextCompat.getColor(this, android.R.color.black)
        window.navigationBarColor = navBarColor
        // navigationBarDividerColor exists only from API 28, so older versions keep their default
        // divider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarDividerColor = navBarColor
        }
    }

    fun setupMuteSwitch() {
        // The listener is attached before isChecked is restored, so restoring true fires it. At
        // that point in onCreate the player is null, so only the view model write takes effect,
        // and onStart applies the value to the player.
        muteSwitch.setOnCheckedChangeListener { _, isChecked ->
            welcomeViewModel.setMuted(isChecked)
            setMuted(isChecked)
        }
        muteSwitch.isChecked = welcomeViewModel.isMuted()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_video)

        pageRoot = findViewById(R.id.page_root)
        progressContainer = findViewById(R.id.progress_container)
        playerView = findViewById(R.id.player_view)
        continueButton = findViewById(R.id.btn_continue)
        muteSwitch = findViewById(R.id.mute_switch)
        muteSwitchContainer = findViewById(R.id.mute_switch_container)

        configureNavigationBar()

        setupMuteSwitch()
        // This is the default result, so leaving by back makes Contract report false; only the
        // continue button sets RESULT_OK.
        setResult(RESULT_CANCELED)
        continueButton.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onPause() {
        player?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player?.play()
    }

    override fun onStart() {
        super.onStart()
        setupPlayer()
        // setupPlayer does not set mute, so the stored state is applied to each new player here.
        setMuted(welcomeViewModel.isMuted())
    }

    override fun onStop() {
        player?.removeListener(playerListener)
        player?.release()
        super.onStop()
    }

    fun setMuted(isMuted: Boolean) {
        // Skips the call when the player already matches; with no player, null differs from either
        // Boolean, but the safe call then does nothing.
        if (player?.isDeviceMuted != isMuted) {
            player?.setDeviceMuted(isMuted, 0)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(wrapContext(newBase.wrapCalligraphy()))
    }

    fun createExoPlayer(): ExoPlayer {
        return exoPlayerFactory.createPlayer(
            context = this,
            onDataSourceFactory = { upstreamDataSource ->
                val databaseProvider = StandaloneDatabaseProvider(this)
                val cache = SimpleCache(cacheDir, NoOpCacheEvictor(), databaseProvider).attachCache(this)
                CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(upstreamDataSource)
            },
        )
    }

    /**
     * Read on each access from the extra that Contract.createIntent writes; a missing value throws
     * IllegalArgumentException.
     */
    val initialUrl: String
        get() = intent.extras?.getString(EXTRA_INITIAL_URL)
            ?: throw IllegalArgumentException("Make sure to pass $EXTRA_INITIAL_URL")

    internal class Contract : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String): Intent {
            return Intent(context, EntryPoint::class.java).apply {
                putExtra(EXTRA_INITIAL_URL, input)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            // Any other code, including the RESULT_CANCELED set in onCreate, yields false.
            return resultCode == Activity.RESULT_OK
        }
    }

    companion object {
        private const val EXTRA_INITIAL_URL = "initialUrl"
    }
}
