/*
 * Runs an artist's live broadcast screen, from camera and microphone permission through standby,
 * going live and stopping, then returns a result saying whether to post the stream. Granting
 * permission calls startBroadcast, which asks liveStreamRepository.createStream for a stream id
 * and a broadcaster application id. startBroadcaster then builds one Bambuser Broadcaster on an
 * inflated SurfaceView and runs an uplink test until a bandwidth reading passes. Standby calls
 * setStandby and holds a five-second countdown. Going live starts the broadcaster, whose broadcast
 * id callback triggers the backend setLive call, retried every two seconds. The flags isStreaming,
 * isInStandby, standbyBusy, uplinkTestPassed and fetchingApplicationId, together with
 * viewModel.streamId, decide which step each button, callback or lifecycle hook takes next.
 */
package uk.co.valroro.domain.livechat

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import bandwidth.BandwidthSubject
import bandwidth.NetStatsFormatter

import com.bambuser.broadcaster.BroadcastStatus
import com.bambuser.broadcaster.Broadcaster
import com.bambuser.broadcaster.CameraError
import com.bambuser.broadcaster.ConnectionError

import app.network.DeviceHelper.NetworkChecker
import app.comments.CommentOrigin
import dialog.setListeners
import dialog.showDialog
import errors.ErrorMapper
import app.ext.ViewModelFactory
import app.ext.enableImmersiveMode
import app.ext.setNavigationBarColor2
import glow.GlowAnimation

import io.sentry.Sentry

import app.livestream.ArtistBroadcastViewModel
import uk.co.valroro.activity.HomeActivity
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import javax.inject.Inject
import app.livestream.showStandbyDialog
import app.livestream2.StreamInfo
import logging.AppLogger
import app.platform.OrientationSensorTracker
import app.platform.PermissionHelper
import app.platform.PermissionResultListener
import session.SessionListener
import app.widget.TextViewStyler
import theme.ThemeColors
import uplink.UplinkTestDialog

import java.util.concurrent.TimeUnit

import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.lippert.R

@AndroidEntryPoint(HomeActivity::class)
class ArtistBroadcastActivity2 : Hilt_ArtistBroadcastActivity2() {

    /**
     * Bandwidth bands picked by connectionStatusFor: under 128 kbps is POOR, under 256 is AVERAGE,
     * and anything else is GOOD. For example, 200 kbps falls in AVERAGE.
     */
    enum class ConnectionStatus {
        POOR, AVERAGE, GOOD
    }

    /**
     * Non-cancelable progress dialog for the uplink test. It is replaced on each startUplinkTest
     * and dismissed with state loss allowed in onDestroy, because that can run after the state has
     * been saved.
     */
    private var uplinkTestDialog: UplinkTestDialog? = null

    /**
     * Stays null until the first application id arrives, and is then created once in
     * startBroadcaster. A non-null value makes startBroadcast reuse it instead of fetching again.
     */
    var broadcaster: Broadcaster? = null
        private set
    @Inject lateinit var permissionHelper: PermissionHelper
    /**
     * Receives the session lifecycle: scheduleStreamPreparation on standby, beginStreaming when a
     * broadcast id arrives, and endSession or finishStreaming in stopBroadcasting.
     */
    @Inject lateinit var artistStreamMessenger: SessionListener
    /**
     * Source of the kbps readings that subscribePubnub feeds into the connection status views and
     * the uplinkTestPassed flag.
     */
    @Inject lateinit var bandwidthSubject: BandwidthSubject
    /**
     * Started in onResume and stopped in onPause. Its orientation values are turned into a
     * Configuration for updateOrientationOverlay.
     */
    @Inject lateinit var sensorOrientationChecker: OrientationSensorTracker

    private lateinit var broadcastSurfaceWrap: FrameLayout

    private lateinit var cameraStandbyButton: ImageView
    private lateinit var cameraLiveButton: ImageView
    private lateinit var cameraStopButton: ImageView
    /**
     * Visible and glowing only while streaming. Tapping it opens the same stop confirmation as the
     * stop button.
     */
    private lateinit var glowingLiveIndicator: View
    private lateinit var switchCameraButton: ImageView
    private lateinit var viewersCount: TextView
    private lateinit var timeInStandbySecs: TextView
    private lateinit var standbyOverlay: View
    private lateinit var thisWayUpOverlay: View
    private lateinit var nanoStats: TextView
    private lateinit var netStats: TextView
    private lateinit var url: TextView
    private lateinit var livePreview: Button
    private lateinit var pubnubState: TextView
    private lateinit var pubnubMessage: TextView
    private lateinit var connectionOverlay: View
    private lateinit var testingOverlay: View
    private lateinit var testingConnectionStatus: TextView
    private lateinit var testingConnectionStatus2: TextView
    /**
     * Shows the remaining whole seconds of the standby hold period set up in enterStandby.
     */
    private lateinit var waitingPeriodForStandBy: TextView
    /**
     * Flips on each tap of the toggle_pubnub view and picks between its two background colours.
     */
    private var colorToggle = false

    /**
     * Main-looper handler that carries the five-second net stats loop, the delayed PubNub
     * subscription and the two retry runnables. removeCallbacksAndMessages(null) in onPause and
     * onDestroy cancels all of them at once, including the stats loop.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set only when the broadcaster is created. While it is null, showStandbyDialog refuses with
     * the offline message.
     */
    private var applicationId: String? = null
    private var groupKey: String? = null
    private var broadcastId: String? = null
    /**
     * Stream id captured by stopBroadcasting when a live stream ends. finishWithResult returns it
     * as "livestream_id" if the artist chooses to post.
     */
    private var savedLiveStreamId: String? = null
    /**
     * Becomes true only in the permission grant callback. Until then startBroadcast returns
     * without doing anything.
     */
    private var hasCameraPermission = false

    /**
     * Wall-clock start of standby, read by standbyTicker to show elapsed seconds.
     */
    private var standbyStartTime = 0L
    private var streamStartTime = 0L
    /**
     * Highest current-viewer count seen so far. Updates of 3, 7 and then 5 leave it at 7.
     */
    private var maxViewers = 0
    private lateinit var glowAnimation: GlowAnimation


    /**
     * When true at onStart, a one-off "stream ended" dialog is shown and the flag is cleared.
     */
    private var interruptedByBackground = false

    /**
     * isStreaming and isInStandby each decide which messenger call stopBroadcasting makes.
     * isStreaming also drives the back-press prompt and the orientation overlay.
     */
    private var isStreaming = false
    private var isInStandby = false

    /**
     * While true, updateConnectionStatus ignores incoming kbps readings, so the test result is not
     * overwritten by live readings.
     */
    var uplinkTestRunning = false

    private val disposables = CompositeDisposable()

    private var standbyCountdown: CountDownTimer? = null
    /**
     * Set only by applyConnectionStatus, for an AVERAGE or GOOD reading. Until then
     * startBroadcaster runs the uplink test instead of starting a broadcast.
     */
    private var uplinkTestPassed = false
    /**
     * Stops startBroadcast from issuing a second createStream while one is pending. It is cleared
     * on failure and in onPause so that a later call can fetch again.
     */
    private var fetchingApplicationId = false

    // true while a standby or stream request is in progress
    private var standbyBusy = false

    /**
     * Built lazily through a factory wrapping liveStreamRepository, so the repository is only read
     * on first use after the activity is set up. The same instance is then shared by every later
     * access.
     */
    private val viewModel: ArtistBroadcastViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory {
            ArtistBroadcastViewModel(liveStreamRepository)
        }).get(ArtistBroadcastViewModel::class.java)
    }

    /**
     * Logs the target group whenever a fragment, such as one of the dialogs, attaches.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast View open, stream to group : $groupKey")
    }

    /**
     * Only current-viewer updates are handled. Each one goes to the view model, the on-screen
     * count and the maxViewers high-water mark.
     */
    private val viewerCountObserver = object : Broadcaster.ViewerCountObserver {
        override fun onTotalViewersUpdated(viewerCount: Long) {}
        override fun onCurrentViewersUpdated(viewerCount: Long) {
            AppLogger.debug("LiveStreamArtist", "PRESENCE_: $viewerCount")
            val account = accountRepository.getCurrentAccount()
            AppLogger.trace("User:${account?.id},  occupancy: $viewerCount", true)

            viewModel.updateViewerCount(viewerCount)

            viewersCount.text = viewerCount.toString()
            if (viewerCount > maxViewers) {
                maxViewers = viewerCount.toInt()
            }
        }
    }

    /**
     * Bambuser callbacks. Camera and connection errors both become a BasicError with code 0 and go
     * to handleStreamError, which ends any standby or stream. The broadcast id callback is what
     * drives the backend go-live call.
     */
    private val broadcastObserver = object : Broadcaster.Observer {
        override fun onConnectionError(
            connectionError: ConnectionError,
            errorMessage: String?
        ) {
            AppLogger.debug("Bambuser", "Received connection error: $connectionError, $errorMessage")
            Sentry.captureMessage("Bambuser: Received connection error: $connectionError, $errorMessage")
            // A null errorMessage falls back to a fixed text, so the snackbar always has something
            // to show.
            handleStreamError(BasicError(0, errorMessage ?: "Connection error"))
        }

        override fun onCameraError(cameraError: CameraError) {
            AppLogger.debug("Bambuser", "Received camera error: $cameraError")
            Sentry.captureMessage("Bambuser: Received camera error: $cameraError")
            handleStreamError(BasicError(0, "Camera error"))
        }

        override fun onBroadcastInfoAvailable(key: String, value: String) {
            AppLogger.debug("Bambuser", "Received broadcast info: $key, $value")
        }

        override fun onBroadcastIdAvailable(broadcastId: String) {
            AppLogger.debug("Bambuser", "Received broadcast id: $broadcastId")
            // Stored before goLive because goLive does nothing unless both broadcastId and
            // viewModel.streamId are set.
            this@ArtistBroadcastActivity2.broadcastId = broadcastId
            goLive()
            startStreamingMessage()
            viewModel.startViewCounterMonitor()
        }

        override fun onConnectionStatusChange(status: BroadcastStatus) {
            AppLogger.info("Bambuser", "Received status change: $status")
            // Only RECONNECTING gets a user-visible message. Every other status is only logged.
            if (status == BroadcastStatus.RECONNECTING) {
                errorSnackbar?.showMessage(R.string.no_internet_connection)
            }
        }

        override fun onChatMessage(message: String) {
            AppLogger.debug("Bambuser", "Received chat message: $message")
        }

        override fun onStreamHealthUpdate(percent: Int) {}

        override fun onResolutionsScanned() {}

        override fun onCameraPreviewStateChanged() {}
    }

    /**
     * Cancels any pending goLiveRunnable, so a retry scheduled after an earlier failure does not
     * call setLive again once one call has succeeded.
     */
    private fun onGoLiveSuccess(b: Boolean?) {
        AppLogger.verbose("LiveStreamArtist", "Notify go live success")
        AppLogger.trace("LiveStreamArtist", "goLive", true)
        handler.removeCallbacks(goLiveRunnable)
    }

    // retries starting the broadcast
    private var startBroadcastAction: () -> Unit = { startBroadcast(false) }

    /**
     * Kept as a single instance so the object posted in onInitStreamError is the same one removed
     * in onBroadcastAppIdFetched.
     */
    private val startBroadcastRunnable = Runnable { startBroadcastAction() }

    // retries notifying that the stream went live
    private var goLiveAction: () -> Unit = { goLive() }

    /**
     * Single instance posted by onNotifyGoLiveError and removed by onGoLiveSuccess, for the same
     * identity reason as startBroadcastRunnable.
     */
    private val goLiveRunnable = Runnable { goLiveAction() }


    /**
     * Must run after setContentView. Every lateinit view used elsewhere is assigned here, and
     * touching one before this would throw.
     */
    private fun bindViews() {
        broadcastSurfaceWrap = findViewById(R.id.broadcast_surface_wrap)
        cameraStandbyButton = findViewById(R.id.camera_standby_button)
        cameraLiveButton = findViewById(R.id.camera_live_button)
        cameraStopButton = findViewById(R.id.camera_stop_button)
        glowingLiveIndicator = findViewById(R.id.glowing_live_indicator)

        switchCameraButton = findViewById(R.id.switch_camera_button)

        viewersCount = findViewById(R.id.viewers_count)
        timeInStandbySecs = findViewById(R.id.time_in_standby_secs)
        standbyOverlay = findViewById(R.id.standby_overlay)
        thisWayUpOverlay = findViewById(R.id.this_way_up_overlay)
        nanoStats = findViewById(R.id.nano_stats)
        netStats = findViewById(R.id.net_stats)
        url = findViewById(R.id.url)
        livePreview = findViewById(R.id.live_preview)
        pubnubState = findViewById(R.id.pubnub_state)
        pubnubMessage = findViewById(R.id.pubnub_message)
        connectionOverlay = findViewById(R.id.connection_overlay)
        testingOverlay = findViewById(R.id.testing_overlay)
        testingConnectionStatus = findViewById(R.id.testing_connection_status)
        testingConnectionStatus2 = findViewById(R.id.testing_connection_status2)

        waitingPeriodForStandBy = findViewById(R.id.standby_mode_waiting_period_text)

        // Debug toggle that only swaps its own background colour.
        findViewById<View>(R.id.toggle_pubnub).setOnClickListener { toggleOverlayColor(it) }

        switchCameraButton.setOnClickListener { onSwitchCameraClick(it) }
        cameraStandbyButton.setOnClickListener { onStandbyClick(it) }
        cameraLiveButton.setOnClickListener { onLiveClick(it) }
        cameraStopButton.setOnClickListener { onStopClick(it) }
        glowingLiveIndicator.setOnClickListener { onGlowClick(it) }
    }

    private fun onSwitchCameraClick(view: View) {
        switchCamera()
    }

    private fun onStandbyClick(view: View) {
        showStandbyDialog()
    }

    private fun onLiveClick(view: View) {
        showGoLiveDialog()
    }

    private fun onStopClick(view: View) {
        showStopDialog()
    }

    // the stop button and glowing live indicator have the same function - ending the stream
    private fun onGlowClick(view: View) {
        showStopDialog()
    }

    /**
     * Binds the views, requests the camera permissions and subscribes to the PubNub state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The group key may be absent or null. Later steps then fall back to getDefaultGroupKey,
        // as in the post-to-groups dialog and the result intent.
        if (intent != null && intent.hasExtra("group_key_param")) {
            groupKey = intent.getStringExtra("group_key_param")
        }
        setContentView(R.layout.activity_artist_broadcast_2)

        bindViews()

        findViewById<View>(R.id.actionbar_layout).setVisibility(View.GONE)

        // prevent screen from sleeping during broadcast
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Needs glowingLiveIndicator, so it is created after bindViews.
        glowAnimation = GlowAnimation(glowingLiveIndicator)

        // hide debug stats
        findViewById<View>(R.id.debug_stuff).setVisibility(View.GONE)

        // The grant callback calls startBroadcast(false), which begins fetching the application
        // id.
        requestPermissions()

        // show network speed stats
        handler.post(object : Runnable {
            override fun run() {
                netStats.text = NetStatsFormatter.format(this@ArtistBroadcastActivity2).toString()
                // Reposts itself every 5000 ms, so the stats refresh for as long as the handler is
                // not cleared.
                handler.postDelayed(this, 5000)
            }
        })

        // Runs 100 ms later on the main looper. It is cancelled along with everything else if
        // onPause clears the handler first.
        handler.postDelayed({
            subscribePubnub()
        }, 100)

        enableImmersiveMode(1L, TimeUnit.SECONDS)

        switchCameraButton.setVisibility(View.VISIBLE)

        // tint the right bar and the navigation bar with the post background colour
        val themeColors = ThemeColors.forContext(this)
        // Post background colour at 70% alpha, shared by the right bar and the navigation bar.
        val buttonBarColor = ThemeColors.withAlpha(themeColors.colorFor("post_background"), 0.7f)
        TextViewStyler.applyBackground(findViewById<RelativeLayout>(R.id.right_bar), buttonBarColor)
        setNavigationBarColor2(buttonBarColor)
    }


    /**
     * The dialog is dismissed before super.onDestroy, and the broadcaster is told the activity is
     * gone.
     */
    override fun onDestroy() {
        uplinkTestDialog?.dismissAllowingStateLoss()
        uplinkTestDialog = null
        super.onDestroy()
        broadcaster?.onActivityDestroy()
        handler.removeCallbacks { goLiveAction() }
        handler.removeCallbacks { startBroadcastAction() }
        // Drops every pending runnable and message on this handler, including the stats loop and
        // both retries.
        handler.removeCallbacksAndMessages(null)
        viewModel.stopViewCounterMonitor()
    }

    /**
     * Pausing ends the session completely. Timers and the standby ticker stop, the broadcaster is
     * paused, stopBroadcasting ends any standby or stream, and the camera surfaces are removed.
     */
    override fun onPause() {
        super.onPause()
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast stopped by onPause")

        handler.removeCallbacks { startBroadcastAction() }
        handler.removeCallbacks { goLiveAction() }
        handler.removeCallbacksAndMessages(null)
        viewModel.stopViewCounterMonitor()
        sensorOrientationChecker.stopListening()
        standbyOverlay.removeCallbacks(standbyTicker)
        standbyOverlay.visibility = View.GONE
        standbyCountdown?.cancel()
        waitingPeriodForStandBy.visibility = View.GONE
        standbyCountdown = null

        broadcaster?.onActivityPause()

        stopBroadcasting()

        viewModel.joinStream()


        // Cleared so that onResume's startBroadcast can issue a fresh fetch if the broadcaster was
        // never created.
        fetchingApplicationId = false
        // remove surfaces created by bambuser
        findViewById<FrameLayout>(R.id.world_view_container).removeAllViews()

    }

    /**
     * Grant results are forwarded to permissionHelper, which calls back the listener registered in
     * requestLiveStreamPermissions.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.handleResult(this, grantResults)
    }

    /**
     * The orientation overlay is set from the current configuration before sensor updates begin.
     * The camera surface is then rebuilt because onPause removed it, and an existing broadcaster
     * is resumed on the new surface.
     */
    override fun onResume() {
        super.onResume()
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast View return from background")

        val config = resources.configuration
        updateOrientationOverlay(config)
        sensorOrientationChecker.startListening()

        observeOrientation()

        // Does nothing without permission. With a broadcaster it reuses it; otherwise it fetches
        // an application id unless a fetch is already running.
        startBroadcast(false)

        setupPlayerView()
        broadcaster?.onActivityResume()

        viewModel.startStream()

    }

    /**
     * The ended dialog appears only once, because the flag is cleared before it is shown.
     */
    override fun onStart() {
        super.onStart()
        if (interruptedByBackground) {
            AppLogger.info("LiveStreamArtist", "ArtistBroadcast was interrupted by going to background")
            interruptedByBackground = false
            showDialog("LIVESTREAM_ENDED") {
                message = getString(R.string.live_stream_ended)
                title = getString(R.string.live_stream_ended_description)
                negativeText = getString(R.string.ok_button)
                setListeners(_instance = this@ArtistBroadcastActivity2)
            }.show()
        }
    }

    /**
     * Left empty, so banner requests have no effect on this screen.
     */
    override fun showLiveStreamBanner(live: Boolean, streamId: String, channelId: String?) {

    }

    /**
     * clear() disposes the current subscriptions but keeps the composite usable for later
     * additions.
     */
    override fun releaseResources() {
        super.releaseResources()
        disposables.clear()
    }

    /**
     * Has no effect until the broadcaster exists.
     */
    fun switchCamera() {
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast switch camera")
        broadcaster?.switchCamera()
    }

    fun onGoLiveError(e: Throwable) {
        onNotifyGoLiveError(ErrorMapper.map(e))
    }

    /**
     * Schedules goLiveRunnable 2000 ms later. Every failed setLive reaches here again, so retries
     * continue until one succeeds, the handler is cleared, or stopBroadcasting nulls the stream id
     * and goLive's guard turns the retry into nothing.
     */
    fun onNotifyGoLiveError(basicError: BasicError) {
        AppLogger.error("LiveStreamArtist", "OnNotifyGoLive error ${basicError.errorMessage}", basicError.exception)
        Sentry.captureMessage("LiveStreamArtist: onNotifyGoLiveError ")
        basicError.exception?.let { Sentry.captureException(it) }
        handler.postDelayed(goLiveRunnable, 2000) // wait 2 seconds and try again
    }

    /**
     * Shows whole seconds since standbyStartTime. Started 12,400 ms ago it shows 12. It reposts
     * every 900 ms, shorter than a second, so each new second appears within 0.9 s. It is removed
     * from standbyOverlay in onPause and startStreaming.
     */
    private val standbyTicker = object : Runnable {
        override fun run() {
            var totalInSeconds = Math.abs((System.currentTimeMillis() - standbyStartTime) / 1000).toInt()
            timeInStandbySecs.text = resources.getQuantityString(
                R.plurals.number_of_seconds,
                totalInSeconds,
                totalInSeconds
            )
            standbyOverlay.postDelayed(this, 900L)
        }
    }

    /**
     * Called from onBroadcastIdAvailable and from the retry runnable. The success and error paths
     * either cancel or reschedule goLiveRunnable.
     */
    private fun goLive() {
        // do not call notifyGoLive if the streamId or broadcast id have not been set previously
        if (viewModel.streamId != null && broadcastId != null) {
            AppLogger.verbose("LiveStreamArtist", "Notify go live: $${viewModel.streamId} $groupKey $broadcastId")
            disposables.add(
                liveStreamRepository.setLive(viewModel.streamId ?: 0, true, broadcastId ?: "")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { t -> onGoLiveSuccess(t) },
                        { t -> onGoLiveError(t) })
            )
        }
    }

    /**
     * Refuses while offline. Confirming calls startStreaming.
     */
    private fun showGoLiveDialog() {
        if (!NetworkChecker.isConnected(this)) {
            errorSnackbar?.showMessage(R.string.golive_error_offline)
            return
        }

        AppLogger.verbose("LiveStreamArtist", "Go live clicked, show popup")
        showDialog("GO_LIVE") {
            message = getString(R.string.golive_title)
            title = getString(R.string.golive_content)
            positiveText = getString(R.string.yes_button)
            negativeText = getString(R.string.no_button)
            setPositiveClickListener { startStreaming() }
            setListeners(_instance = this@ArtistBroadcastActivity2)
        }.show()
    }

    /**
     * Entry point for standby. It refuses while offline or before a broadcaster application id
     * exists, and ignores taps while standbyBusy shows a request in flight. The dialog text then
     * depends on whether a group key is set and whether push reminders default on.
     */
    fun showStandbyDialog() {
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast go to stand by pressed")
        // do not allow trying to go to standby if we have no connection or no broadcaster application id yet.
        if (!NetworkChecker.isConnected(this) || applicationId == null) {
            errorSnackbar?.showMessage(R.string.standby_error_offline)
            Sentry.captureMessage("LiveStreamArtist: onCameraStandbyButton, is offline")
            return
        } else if (standbyBusy) {
            AppLogger.info("LiveStreamArtist", "ArtistBroadcast go to stand by press ignored, not ready")
            return
        }

        // when going to stand by check user preferences for whether to send PUSH notification.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to true when the preference has never been saved.
        val notifyWithPush = prefs.getBoolean(getString(R.string.prefs_pn_notification_option), true)
        val groupName = getGroupName(groupKey)
        var formattedText: CharSequence
        // standby confirmation dialog shows with, or without a reminder option taken from preferences too...
        formattedText = when {
            // no group selected, ask whether to send reminder
            groupKey == null && !notifyWithPush -> getString(R.string.standby_description_with_option)
            groupKey == null && notifyWithPush -> getString(R.string.standby_description)
            // group selected, ask whether to send reminder
            groupKey != null && !notifyWithPush -> {
                var description = getString(R.string.standby_description_with_option_group, groupName)
                boldGroupName(description, groupName)
            }
            else -> {
                var description = getString(R.string.standby_description_group, groupName)
                boldGroupName(description, groupName)
            }
        }

        AppLogger.info("LiveStreamArtist", "ArtistBroadcast show you are going to standby popup -  group $groupName")

        // This is the app.livestream extension overload taking text, a default, and a callback
        // with the artist's boolean choice, which is then passed to notifyStandby.
        showStandbyDialog(formattedText, notifyWithPush) {
            notifyStandby(groupKey, it)
        }.show()
    }

    /**
     * Two-step standby. Without a stream id it first calls createStream, and onStreamIdFetched
     * re-enters here. With one it calls setStandby with the spinner shown, and enterStandby runs
     * only on success.
     */
    private fun notifyStandby(groupKey: String?, sendPushNotification: Boolean) {
        if (viewModel.streamId == null) {
            AppLogger.info("LiveStreamArtist", "ArtistBroadcast can't go to standby no stream Id, fetching stream Id")
            // when going into standby but there is not yet a stream Id set, fetch that first and call this function again
            fetchStreamId(groupKey, sendPushNotification)
        } else {

            AppLogger.info("LiveStreamArtist", "ArtistBroadcast notify backed, artist in standby")
            setStandbyLoading(true)
            disposables.add(
                liveStreamRepository.setStandby(viewModel.streamId ?: 0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { t -> onStandbyRequestSucceeded(groupKey, sendPushNotification) },
                        { t -> handleStandbyFailure(t) })

            )
        }
    }

    /**
     * Bolds only the first occurrence of the group name. For "Going live to Band Club" and the
     * name "Band Club" the span covers 14 to 23. If the name is not found, the SpannableString is
     * returned without a span. A null name returns the plain string.
     */
    private fun boldGroupName(description: String, groupName: String?): CharSequence {
        return if (groupName != null) {
            var spannableString = SpannableString(description)
            var startIndex = description.indexOf(groupName)
            var endIndex = startIndex + groupName.length
            if (startIndex != -1) {
                //bold the group name in the string
                spannableString.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            spannableString
        } else {
            description
        }
    }

    /**
     * Hides the spinner and clears standbyBusy before switching the UI to standby.
     */
    private fun onStandbyRequestSucceeded(groupKey: String?, sendPushNotification: Boolean) {
        setStandbyLoading(false)
        enterStandby(viewModel.streamId?.toString(), groupKey)
    }

    fun handleStandbyFailure(error: Throwable) {
        onStandbyError(ErrorMapper.map(error))
    }

    fun onStandbyError(basicError: BasicError) {
        AppLogger.error("LiveStreamArtist", "OnStandbyError: ${basicError.errorMessage}", basicError.exception)
        Sentry.captureMessage("LiveStreamArtist: onStandByError ")
        handleStreamError(basicError)
    }

    /**
     * Orientation stream errors are also routed here, so they end any broadcast like other stream
     * errors.
     */
    override fun onError2(error: Throwable) {
        handleStreamError(ErrorMapper.map(error))
    }

    /**
     * Common failure sink. It logs and reports, shows the message, ends any standby or stream
     * through stopBroadcasting, and clears standbyBusy so the artist can try again.
     */
    fun handleStreamError(basicError: BasicError) {
        AppLogger.error("LiveStreamArtist", "Stream error ${basicError.errorMessage}", basicError.exception)
        Sentry.captureMessage("LiveStreamArtist: Stream error ${basicError.errorMessage}")
        basicError.exception?.let { Sentry.captureException(it) }
        errorSnackbar?.showError(basicError.errorMessage)
        stopBroadcasting()
        setStandbyLoading(false)
    }

    /**
     * Any earlier dialog is dismissed before a new non-cancelable one is shown. The running flag
     * is set before the test starts, so kbps readings are ignored while it runs.
     */
    fun startUplinkTest() {
        uplinkTestDialog?.dismissAllowingStateLoss()
        uplinkTestDialog = UplinkTestDialog().also {
            it.isCancelable = false
        }
        uplinkTestDialog?.show(supportFragmentManager, "bandwidth")
        uplinkTestRunning = true
        broadcaster?.startUplinkTest()
    }

    /**
     * Stopping comes before the post dialog because stopBroadcasting stores savedLiveStreamId,
     * which finishWithResult returns.
     */
    private fun showStopDialog() {
        showDialog("CONFIRM_STOP") {
            message = getString(R.string.stop)
            title = getString(R.string.stop_broadcasting)
            positiveText = getString(R.string.yes_button)
            negativeText = getString(R.string.no_button)
            setPositiveClickListener {
                stopBroadcasting()
                showPostToGroupsDialog()
            }
            setListeners(_instance = this@ArtistBroadcastActivity2)
        }.show()
    }

    /**
     * With no group key passed in, the saved or first group is named instead, matching the group
     * key that finishWithResult returns.
     */
    private fun showPostToGroupsDialog() {
        val groupName = getGroupName(groupKey ?: getDefaultGroupKey())
        val stringRes = getString(R.string.livestream_post_stream_to_groups, groupName)
        val formattedDescription = boldGroupName(stringRes, groupName)

        AppLogger.trace("LiveStreamArtist", "Ask to post stream $savedLiveStreamId to $groupName ($groupKey)", true)
        showDialog("LIVE_STREAMING") {
            message = getString(R.string.livestream_live_streaming_title)
            title = formattedDescription
            positiveText = getString(R.string.yes_button)
            negativeText = getString(R.string.no_button)
            setPositiveClickListener { finishWithResult(true) }
            setNegativeClickListener { finishWithResult(false) }
            setListeners(_instance = this@ArtistBroadcastActivity2)
        }.show()
    }

    /**
     * isStreaming is set before startBroadcast(true). If the uplink test has not passed yet, that
     * call runs the test instead of starting the broadcast. The connection status lines stay
     * visible during the stream.
     */
    private fun startStreaming() {
        AppLogger.verbose("LiveStreamArtist", "Start streaming")
        isStreaming = true
        cameraStandbyButton.visibility = View.GONE
        cameraLiveButton.visibility = View.GONE
        cameraStopButton.visibility = View.VISIBLE
        glowingLiveIndicator.visibility = View.VISIBLE
        glowAnimation.start()
        standbyOverlay.removeCallbacks(standbyTicker)
        standbyOverlay.visibility = View.GONE
        startBroadcast(true)
        streamStartTime = System.currentTimeMillis()

        // allow internet connection speed display to show during a live stream...
        testingConnectionStatus.visibility = View.VISIBLE
        testingConnectionStatus2.visibility = View.VISIBLE
    }

    //requesting permissions

    fun requestPermissions() {
        requestLiveStreamPermissions()
    }

    /**
     * Requests microphone and camera together. The grant path enables and starts broadcasting, and
     * the denial path shows a dialog that closes the activity.
     */
    fun requestLiveStreamPermissions() {

        val permissions = ArrayList<String>()
        permissions.add(Manifest.permission.RECORD_AUDIO)
        permissions.add(Manifest.permission.CAMERA)
        permissionHelper.requestPermissions(
            this,
            permissions,
            CommentOrigin.MEDIAPICKERFRAGMENT_PHOTO_CAMERA,
            object : PermissionResultListener {
                override fun onGranted() {
                    AppLogger.verbose("LiveStreamArtist", "Permission success")
                    hasCameraPermission = true
                    startBroadcast(false)
                }

                override fun onDenied() {
                    AppLogger.warn("LiveStreamArtist", "Permission fail")
                    showPermissionRejectedDialog()
                }
            },
            true
        )
    }

    private fun showPermissionRejectedDialog() {
        showDialog("GO_LIVE_FAILED") {
            message = getString(R.string.golive_title)
            title = getString(R.string.golive_permission_rejected)
            positiveText = getString(R.string.ok_button)
            // OK finishes the activity, because nothing here can broadcast without both
            // permissions.
            setPositiveClickListener { finish() }
            setListeners(_instance = this@ArtistBroadcastActivity2)
        }.show()
    }

    /**
     * Shows the spinner and sets standbyBusy while createStream runs for the given group.
     */
    private fun fetchStreamId(groupKey: String?, sendPushNotification: Boolean) {
        setStandbyLoading(true)
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast fetching livestream Id")
        disposables.add(
            liveStreamRepository.createStream(groupKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { streamInfo -> onStreamIdFetched(groupKey, sendPushNotification, streamInfo) },
                    { t -> onFetchStreamError(t) })
        )
    }

    /**
     * Stores the new stream id and calls notifyStandby again, which now takes the setStandby
     * branch.
     */
    private fun onStreamIdFetched(groupKey: String?, sendPushNotification: Boolean, streamInfo: StreamInfo) {
        setStandbyLoading(false)
        viewModel.streamId = streamInfo.stream_id
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast fetch stream Id : ${viewModel.streamId}")
        notifyStandby(groupKey, sendPushNotification)
    }

    private fun onFetchStreamError(error: Throwable) {
        handleFetchStreamError(ErrorMapper.map(error))
    }

    fun handleFetchStreamError(error: BasicError) {
        Sentry.captureMessage("LiveStreamArtist: fetchStreamError")
        handleStreamError(error)
    }

    /**
     * Sent only from onBroadcastIdAvailable, so the group is told streaming began once Bambuser
     * has assigned a broadcast id.
     */
    private fun startStreamingMessage() {
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast start streaming message")
        artistStreamMessenger.beginStreaming(groupKey)
    }

    /**
     * Creates the broadcaster if needed, then runs the uplink test or starts broadcasting
     */
    private fun startBroadcaster(newApplicationId: String?, autoGoLive: Boolean) {
        // A broadcaster is created only when none exists and a non-null id is given, so calls with
        // null reuse the existing one. The surface is attached before onActivityResume so the
        // camera has somewhere to render.
        if (broadcaster == null && newApplicationId != null) {
            applicationId = newApplicationId
            broadcaster = Broadcaster(this, newApplicationId, broadcastObserver)
            setupPlayerView()
            broadcaster?.onActivityResume()
            broadcaster?.setViewerCountObserver(viewerCountObserver)
        }

        // The uplink test takes priority even when autoGoLive is true. For example, a first
        // go-live with no passed test runs the test and does not broadcast. With autoGoLive false
        // and the test passed, nothing further happens.
        if (!uplinkTestPassed) {
            // do uplink test first
            startUplinkTest()
        } else if (autoGoLive) {
            broadcaster?.startBroadcast()
        }

    }

    /**
     * Three outcomes: no permission returns early, an existing broadcaster is reused, and
     * otherwise createStream fetches both the stream id and the application id. A call made while
     * a fetch is pending is ignored.
     */
    private fun startBroadcast(autoGoLive: Boolean) {
        if (!hasCameraPermission) {
            AppLogger.verbose("LiveStreamArtist", "Go live fail, no permission to stream")
            return
        } else if (broadcaster != null) {
            AppLogger.verbose("LiveStreamArtist", "have broadcaster, use it")
            startBroadcaster(null, autoGoLive)
        } else if (!fetchingApplicationId) {
            AppLogger.verbose("LiveStreamArtist", "Does not have broadcaster, fetch application Id")
            fetchingApplicationId = true
            setStandbyLoading(true)
            disposables.add(
                liveStreamRepository.createStream(groupKey)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { streamInfo -> onBroadcastAppIdFetched(autoGoLive, streamInfo) },
                        { t -> onStartStreamError(t) })
            )
        }
    }

    /**
     * Cancels a scheduled retry, since the fetch has now succeeded. The stream id from this
     * response becomes the one used for standby and go-live.
     */
    private fun onBroadcastAppIdFetched(autoGoLive: Boolean, streamInfo: StreamInfo) {
        handler.removeCallbacks(startBroadcastRunnable)
        setStandbyLoading(false)
        viewModel.streamId = streamInfo.stream_id
        AppLogger.verbose(
            "LiveStreamArtist",
            "Broadcaster application Id fetched ${viewModel.streamId} $groupKey ${streamInfo.application_id}, start broadcast"
        )
        startBroadcaster(streamInfo.application_id, autoGoLive)
    }

    private fun onStartStreamError(error: Throwable) {
        onInitStreamError(ErrorMapper.map(error))
    }

    /**
     * handleStreamError runs first, which also hides the spinner. The fetch flag is then cleared
     * so the retry posted 10,000 ms later can start a new createStream.
     */
    fun onInitStreamError(error: BasicError) {
        Sentry.captureMessage("LiveStreamArtist: initStreamError")
        handleStreamError(error)
        fetchingApplicationId = false
        handler.postDelayed(startBroadcastRunnable, 10000)
    }

    /**
     * Subscribes on every onResume. Values go to onOrientationChanged and errors to onError2.
     */
    private fun observeOrientation() {
        observeSafely(sensorOrientationChecker.observeOrientation(), ::onOrientationChanged, ::onError2)
    }

    /**
     * A blank Configuration carrying only the sensor orientation lets sensor readings reuse the
     * same overlay logic as real configuration changes.
     */
    private fun onOrientationChanged(orientation: Int) {
        var config = Configuration().also {
            it.orientation = orientation
        }
        updateOrientationOverlay(config)
    }

    private fun showUplinkKbps(kbps: Long) {
        updateConnectionStatus(kbps = kbps, testingConnectionStatus = testingConnectionStatus, testingConnectionStatus2 = testingConnectionStatus2)
    }

    /**
     * The repository state name is shown in the debug text, and its errors are dropped. The kbps
     * LiveData is observed with this activity as lifecycle owner, so readings arrive only while it
     * is started.
     */
    private fun subscribePubnub() {
        liveStreamRepository.stateObservable
            .subscribeBy(onError = { }, onNext = { state -> pubnubState.text = state.state.name })
            .addTo(disposables)

        bandwidthSubject.kbpsLiveData().observe(this) { kbps ->
            showUplinkKbps(kbps)
        }

    }

    /**
     * The container is emptied first because this runs both on broadcaster creation and on every
     * onResume, and surfaces would otherwise stack. Inflating with attachToRoot true returns the
     * container, so the surface is looked up inside it.
     */
    private fun setupPlayerView() {
        findViewById<FrameLayout>(R.id.world_view_container).removeAllViews()
        // Inflate broadcaster view from resource file.
        val worldSurface =
            LayoutInflater
                .from(this)
                .inflate(R.layout.activity_exoplayer_bambuser, findViewById<FrameLayout>(R.id.world_view_container), true)
        // Attach the camera to the inflated surface.
        broadcaster?.setCameraSurface(worldSurface.findViewById<SurfaceView>(R.id.surface_view))
    }

    /**
     * Called from enterStandby with the stream id as a string, or null.
     */
    private fun createLivestreamSession(streamId: String?, groupId: String?) {
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast create livestream session(init pubnub)")
        artistStreamMessenger.scheduleStreamPreparation(groupId, streamId)
    }

    /**
     * While streaming, back asks for confirmation and then stops and offers to post, like the stop
     * button. Otherwise the default back behaviour runs.
     */
    override fun onBackPressed() {
        if (isStreaming) {
            showDialog("PROMPT_LEAVING") {
                message = getString(R.string.golive_title)
                title = getString(R.string.confirm_end_livestream)
                positiveText = getString(R.string.ok_button)
                negativeText = getString(R.string.cancel_button)
                setPositiveClickListener {
                    stopBroadcasting()
                    showPostToGroupsDialog()
                }
                setListeners(_instance = this@ArtistBroadcastActivity2)
            }.show()
        } else {
            AppLogger.info("LiveStreamArtist", "ArtistBroadcast exit by back button")
            super.onBackPressed()
        }
    }

    /**
     * RESULT_OK carries the saved stream id and a group key, falling back to the default group.
     * Declining returns RESULT_CANCELED with an empty intent.
     */
    private fun finishWithResult(addAsPost: Boolean) {
        val intent = Intent()
        AppLogger.verbose("LiveStreamArtist", "Saving as post $savedLiveStreamId? => $addAsPost")
        if (addAsPost) {
            intent.putExtra("livestream_id", savedLiveStreamId)
            intent.putExtra("group_key_param", groupKey ?: getDefaultGroupKey())
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED, intent)
        }
        finish()
    }

    /**
     * Readings are skipped while the uplink test runs. Otherwise a POOR reading shows the
     * connection overlay, and AVERAGE or GOOD hides it.
     */
    private fun updateConnectionStatus(kbps: Long, testingConnectionStatus: TextView, testingConnectionStatus2: TextView) {
        var connectionStatus: ConnectionStatus
        if (!uplinkTestRunning) {
            connectionStatus = connectionStatusFor(kbps)
            connectionOverlay.visibility = if (connectionStatus == ConnectionStatus.POOR) View.VISIBLE else View.GONE
            applyConnectionStatus(false, connectionStatus, testingConnectionStatus = testingConnectionStatus, testingConnectionStatus2 = testingConnectionStatus2)
        }

    }

    /**
     * Besides the spinner, standbyBusy blocks repeated standby taps and keeps the this-way-up
     * overlay from fading out in landscape.
     */
    private fun setStandbyLoading(loading: Boolean) {
        standbyBusy = loading
        if (loading) {
            // show spinner
            findViewById<RelativeLayout>(R.id.spinner_screen).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.spinner_screen).visibility = View.GONE        }
    }

    /**
     * The boundaries are exclusive upper limits: 127 is POOR, 128 and 255 are AVERAGE, and 256 is
     * GOOD.
     */
    private fun connectionStatusFor(kbps: Long): ConnectionStatus {
        var connectionStatus: ConnectionStatus
        when {
            kbps < POOR_BANDWIDTH_KBPS -> {
                connectionStatus = ConnectionStatus.POOR
                AppLogger.trace("setConnectionStatus(Poor) : $kbps")
            }
            kbps < 256 -> {
                connectionStatus = ConnectionStatus.AVERAGE
                AppLogger.trace("setConnectionStatus(Average) : $kbps")
            }
            else -> {
                connectionStatus = ConnectionStatus.GOOD
                AppLogger.trace("setConnectionStatus(Good) : $kbps")
            }
        }
        return connectionStatus
    }

    /**
     * testingComplete only changes the second POOR line. AVERAGE and GOOD set uplinkTestPassed, so
     * any reading of 128 kbps or more seen outside a running test also lets later go-live calls
     * skip the test.
     */
    fun applyConnectionStatus(testingComplete: Boolean, connectionStatus: ConnectionStatus, testingConnectionStatus: TextView, testingConnectionStatus2: TextView) {
        when (connectionStatus) {
            ConnectionStatus.POOR -> {
                testingConnectionStatus.setText(R.string.bandwidth_poor1)
                testingConnectionStatus2.setText(if (testingComplete) R.string.bandwidth_poor2conntest else R.string.bandwidth_poor2)
                testingConnectionStatus.setTextColor(Color.RED)
            }
            ConnectionStatus.AVERAGE -> {
                testingConnectionStatus.setText(R.string.bandwidth_average1)
                testingConnectionStatus2.setText(R.string.bandwidth_average2)
                testingConnectionStatus.setTextColor(Color.YELLOW)
                uplinkTestPassed = true
            }
            ConnectionStatus.GOOD -> {
                testingConnectionStatus.setText(R.string.bandwidth_good1)
                testingConnectionStatus2.setText(R.string.bandwidth_good2)
                testingConnectionStatus.setTextColor(Color.GREEN)
                uplinkTestPassed = true
            }
        }
    }

    /*
        Standby stuff
     */
    private fun getDefaultGroupKey(): String? {
        // A saved group key wins, then the first group of the current account, and otherwise null.
        val account = accountRepository.getCurrentAccount()
        return when {
            localDataStorage.getSavedGroupKey() != null -> localDataStorage.getSavedGroupKey()
            account?.groups?.isNotEmpty() == true -> account.groups[0].key

            else -> null
        }
    }

    /**
     * Null when there is no account, no groups, or no group with a matching key.
     */
    private fun getGroupName(groupKey: String?): String? =
        accountRepository.getCurrentAccount()?.groups?.find { it.key == groupKey }?.name

    /**
     * Switches the UI to standby: the live button is shown but disabled, the session is scheduled,
     * and the elapsed-time ticker starts.
     */
    private fun enterStandby(streamId: String?, groupKey: String?) {
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast in standby: $streamId $groupKey")

        waitingPeriodForStandBy.visibility = View.VISIBLE
        cameraStandbyButton.visibility = View.GONE
        cameraLiveButton.visibility = View.VISIBLE
        cameraStopButton.visibility = View.GONE
        switchCameraButton.visibility = View.VISIBLE
        createLivestreamSession(streamId, groupKey)
        isInStandby = true
        standbyOverlay.visibility = View.VISIBLE
        standbyStartTime = System.currentTimeMillis()
        standbyOverlay.post(standbyTicker)
        cameraLiveButton.isEnabled = false
        AppLogger.trace("LiveStreamArtist", "enterStandby", true)

        // the standby mode must be held for a while before the stream can transition to live.
        AppLogger.info("LiveStreamArtist", "ArtistBroadcast start standby counter")
        // The live button stays disabled for 5000 ms. Ticks show the remaining whole seconds with
        // truncating division, so 4,998 ms shows 4. onFinish hides the counter and enables the
        // button. onPause cancels the timer.
        standbyCountdown = object : CountDownTimer(5000L, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                waitingPeriodForStandBy.text = (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                waitingPeriodForStandBy.visibility = View.GONE
                cameraLiveButton.isEnabled = true
            }
        }.start()

    }

    /**
     * Safe to call repeatedly, and called from stop, back, errors and onPause. A standby session
     * or a live stream is ended only if flagged. A live stream's id moves to savedLiveStreamId and
     * is cleared, which also makes pending goLive retries do nothing. The buttons return to the
     * pre-standby layout.
     */
    private fun stopBroadcasting() {
        viewModel.endStream()
        AppLogger.trace("LiveStreamArtist", "stopBroadcasting", true)
        if (isInStandby) {
            AppLogger.trace("LiveStreamArtist", "stopBroadcasting: was in standby", true)
            artistStreamMessenger.endSession()
            isInStandby = false
        }

        if (isStreaming) {
            AppLogger.trace("LiveStreamArtist", "stopBroadcasting: was streaming", true)
            artistStreamMessenger.finishStreaming()
            isStreaming = false
            savedLiveStreamId = viewModel.streamId?.toString()
            viewModel.streamId = null
            broadcaster?.stopBroadcast()
        }

        // hide uplink test/connection views...
        testingOverlay.visibility = View.GONE
        connectionOverlay.visibility = View.GONE

        cameraStandbyButton.visibility = View.VISIBLE
        cameraLiveButton.visibility = View.GONE
        cameraStopButton.visibility = View.GONE
        glowingLiveIndicator.visibility = View.GONE
        glowAnimation.stop()
        switchCameraButton.visibility = View.VISIBLE

        testingConnectionStatus.visibility = View.GONE
        testingConnectionStatus2.visibility = View.GONE
    }

    /*
        Config change stuff
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Reapplies the overlay rule to the new orientation.
        super.onConfigurationChanged(newConfig)

        updateOrientationOverlay(newConfig)
    }

    /**
     * Fades the 'this-way-up' overlay in or out
     */
    private fun updateOrientationOverlay(config: Configuration) {
        // Landscape fades the overlay out unless streaming or busy, and portrait fades it in
        // unless streaming. Each fade waits 1000 ms and runs for 500 ms. The start value is the
        // view's alpha property, which an AlphaAnimation does not change. fillAfter keeps the end
        // state drawn.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && !(isStreaming || standbyBusy)) {
            val fadeOut = AlphaAnimation(thisWayUpOverlay.alpha, 0f)
            fadeOut.startOffset = 1000
            fadeOut.duration = 500
            fadeOut.fillAfter = true
            thisWayUpOverlay.clearAnimation()
            thisWayUpOverlay.startAnimation(fadeOut)
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT && !isStreaming) {
            val fadeIn = AlphaAnimation(thisWayUpOverlay.alpha, 1f)
            fadeIn.startOffset = 1000
            fadeIn.duration = 500
            fadeIn.fillAfter = true
            thisWayUpOverlay.clearAnimation()
            thisWayUpOverlay.startAnimation(fadeIn)
        }
    }

    /**
     * Alternates the tapped view between the two grey tones on each call.
     */
    fun toggleOverlayColor(view: View) {
        colorToggle = !colorToggle
        val color = if (colorToggle) Color.rgb(80, 40, 40) else Color.rgb(80, 80, 80)
        view.setBackgroundColor(color)
    }

    companion object {
        /**
         * The extra is written even when groupKey is null. onCreate then sees the key present and
         * reads null.
         */
        fun createIntent(context: Context, groupKey: String?) =
            Intent(context, ArtistBroadcastActivity2::class.java).apply {
                putExtra("group_key_param", groupKey
                )
            }

        // uplink speeds (kbps) below this count as a poor connection
        private val POOR_BANDWIDTH_KBPS = 128

        /**
         * Exposes the POOR cut-off that connectionStatusFor uses.
         */
        fun getPoorBandwidthThreshold(): Int = POOR_BANDWIDTH_KBPS

    }

    /**
     * Empty, so deep links have no effect on this screen.
     */
    override fun handleDeepLink(arguments: DeepLinkArguments?) {
    }
}
