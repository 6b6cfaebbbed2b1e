/*
 * Hosts the app's main screens and drives two in-app banners (one for live streams, one for
 * push-style notifications) plus the startup, billing and deep-link handling behind them. onCreate
 * builds the billing service and the session and event-bus subscriptions that last until destroy;
 * onResume rebinds the banner views and starts the notification, configuration and live-stream
 * streams, and onPause tears down the configuration watch and live-stream listening. Notifications
 * arriving from the account notification repository are routed by type to the visible fragment,
 * which can veto them, before a banner is shown. A configuration update reloads startup data,
 * which checks legal versions, refreshes billing and passes the result to the nav host's children.
 */
package uk.co.valroro.activity

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.core.view.isVisible
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager

import app.account.AccountNotificationsRepository
import app.account.AccountRepository

import app.AppConnectivityError
import app.injection.AppDataClearer

import app.startup.BaseActivity
import app.startup.observeAppState
import base.BugSnagTree

import app.subscription.BillingRepository
import app.subscription.SubscriptionRepository

import deeplink.DeepLinkNavigationImpl

import errors.ActivityStateException

import eventbus.BusEvent
import eventbus.BusEventType
import eventbus.DiscipleEventBus

import calligraphy.CalligraphyWrapper

import app.fragment.BaseFragment
import app.fragment.StartupCallback

import app.gcm.GcmManager

import hashtags.HashtagRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import io.sentry.Sentry
import io.sentry.protocol.User

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import lifecycle.observeEvents

import app.livestream2.LiveStreamManager

import logging.DebugLog

import music.MusicRepository

import app.platform.NavigationHandler
import app.platform.DeepLinkHandler
import paywall.PurchaseErrorMapper

import app.network.DeviceHelper.NetworkChecker

import notifications.PushSettings

import pubnub.PubNubRepository

import app.billing2.BillingRepositoryFactory

import either.getOrThrow

import session.SessionObserver

import settings.SettingsRepository

import startup.StartupRepository

import app.storage.LocalDataStorage

import store.Store

import theme.ThemeColors
import theme.color

import ui.StatusBarHelper

import errors.CommentErrorView

import wrapper.AppContextWrapper

import uk.co.valroro.api.MessageServiceInstantiate
import uk.co.valroro.application.DiscipleApplication
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.deeplink.DeepLinkRequestType
import uk.co.valroro.disciple.core.repository.app.AppRepository
import app.startup.StartupDto
import uk.co.valroro.disciple.core.service.messaging.dto.LiveStreamStateDto
import uk.co.valroro.domain.livechat.LiveStreamFragment
import uk.co.valroro.domain.music.player.service.MediaPlayerService3
import uk.co.valroro.domain.welcome.TermsPolicyActivity
import uk.co.valroro.lippert.R

@SuppressLint("Registered")
open class HomeActivity : BaseActivity() {

    companion object {
        /**
         * Seconds the notification banner stays up; TimeUnit.SECONDS.toMillis turns 5 into 5000 ms
         * for postDelayed.
         */
        private const val NOTIF_DISPLAY_DURATION = 5L
    }

    private lateinit var application: DiscipleApplication
    /**
     * Built on first read from the injected repositories, so it must not be read before injection
     * has filled them; onPause and onResume are its readers here.
     */
    val lazyStore by lazy { Store(musicRepository, hashtagRepository, null, navigationHandler) }

    private var liveStreamBanner: View? = null
    private var liveStreamClose: View? = null
    private var liveStreamText: TextView? = null
    private var eqIndicator: ImageView? = null

    private var notificationBanner: View? = null
    private var notificationBannerText: TextView? = null
    private var notificationBannerClose: View? = null

    /**
     * Created on the first onResume and kept afterwards; the connectivity observer shows it
     * instead of a toast.
     */
    var errorSnackbar: CommentErrorView? = null
        private set
    /**
     * Stream the user dismissed with the close button; showLiveStreamBanner ignores that stream
     * until onResume clears this field.
     */
    private var currentStreamId: String? = null
    /**
     * Channel whose live banner is showing; an event-bus LEAVE for this channel hides the banner,
     * and hideLiveStreamBanner resets it to null.
     */
    private var currentChannelId: String? = null

    /**
     * Cleared only in onDestroy, so additions made on each resume add up over the activity's
     * lifetime.
     */
    val resumeDisposables = CompositeDisposable()
    /**
     * Set by observeNotifications on each resume and disposed in onPause, so the configuration
     * watch runs only while resumed.
     */
    private var configurationDisposable: Disposable? = null
    /**
     * Holds subscriptions made in onCreate; cleared on logout and in onDestroy.
     */
    private val createDisposables = CompositeDisposable()
    lateinit var billingRepository: BillingRepository

    // region Inject Dependencies
    @Inject lateinit var settingsRepository: SettingsRepository
    @Inject lateinit var localDataStorage: LocalDataStorage
    @Inject lateinit var hashtagRepository: HashtagRepository
    @Inject lateinit var liveStreamRepository: LiveStreamManager
    @Inject lateinit var musicRepository: MusicRepository
    @Inject lateinit var startupRepository: StartupRepository
    @Inject lateinit var accountRepository: AccountRepository
    @Inject lateinit var messageServiceInstantiate: MessageServiceInstantiate
    @Inject lateinit var billingRepositoryFactory: BillingRepositoryFactory
    @Inject lateinit var pubnubRepository: PubNubRepository
    @Inject lateinit var accountNotificationRepository: AccountNotificationsRepository
    @Inject lateinit var appConnectivityError: AppConnectivityError
    @Inject lateinit var gcmManager: GcmManager
    @Inject lateinit var paywallErrorMapper: PurchaseErrorMapper
    @Inject lateinit var appRepository: AppRepository
    @Inject @DeepLinkExecutor.ActivityScoped lateinit var deepLinkExecutor: DeepLinkExecutor
    @Inject lateinit var pushSettings: PushSettings
    @Inject lateinit var subscriptionRepository: SubscriptionRepository
    @Inject lateinit var eventBus: DiscipleEventBus
    @Inject lateinit var sessionObserver: SessionObserver
    @Inject lateinit var clearAppDataAndLogout: AppDataClearer
    @Inject lateinit var navigationHandler: NavigationHandler

    /** The top bar, which the screens that it hosts configure. */
    val actionBarController = actionbar.ActionBarController()
    // endregion

    private val hideBannerAction = Runnable {
        // Posted with a delay by showNotificationBanner; one shared instance lets removeCallbacks
        // cancel a pending hide.
        notificationBanner?.visibility = View.GONE
    }
    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before any content view is set, so this comes
        // before super.onCreate.
        window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        StatusBarHelper.setColorId(
                context = this,
                statusBarColor = ThemeColors.forContext(this).color(key = "top_bar_background")
        )
        super.onCreate(savedInstanceState)
        // A member whose plan ended meets the paywall again, checked on every resume.
        observeAppState()

        application = getApplication() as DiscipleApplication
        // The service made here is released in onDestroy, and refreshBilling uses it in between.
        billingRepository = billingRepositoryFactory.createService()


        identifySentryUser()
        // When the session ends, the app data is cleared and the user logged out, and the onCreate
        // subscriptions, including the event-bus one below, are dropped.
        sessionObserver.sessionEvents().observeEvents(this) {
            clearAppDataAndLogout.runLogout(this)
            createDisposables.clear()
        }

        // Errors are swallowed, so a failing bus leaves the banner as it is and does not crash the
        // activity.
        eventBus.events()
                .subscribeBy(onError = {}, onNext = {
                    if (it is BusEvent.Message) {
                        // Only a LEAVE for the channel whose banner is on screen hides it; LEAVEs
                        // for other channels, and all other message types, are ignored.
                        if (it.type == BusEventType.LEAVE && it.channelId == currentChannelId) {
                            hideLiveStreamBanner()
                        }
                    }
                }).addTo(createDisposables)

        BugSnagTree.attach(this)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
                AppContextWrapper.wrap(CalligraphyWrapper.wrap(newBase))
        )
    }

    override fun onPause() {
        // An ActivityStateException from the superclass is dropped so the store, the configuration
        // watch and the live-stream listening are still stopped.
        try {
            super.onPause()
        } catch (ignore: ActivityStateException) {
            // a failing pause of the superclass does not stop the cleanup below
        }

        lazyStore.pause()

        releaseResources()
        configurationDisposable?.dispose()
        configurationDisposable = null
        // Paired with subscribeControlChannels() in onResume, so the live stream connection is held
        // only while the activity is resumed.
        liveStreamRepository.stopListening()
    }

    override fun onResume() {
        super.onResume()
        if (errorSnackbar == null) {
            errorSnackbar = CommentErrorView(this)
        }

        // Drops the observer added on the previous resume, so each resume leaves exactly one
        // connectivity observer.
        appConnectivityError.errors().removeObservers(this)
        appConnectivityError.errors().observe(this) { e ->
            errorSnackbar?.show() ?: onError2(e)
        }
        // Views are looked up again on every resume; any of them stays null if the current layout
        // lacks it, and the banner methods then do nothing.
        bindViews()
        // Live-stream banners are only observed for a signed-in account.
        if (accountRepository.getCurrentAccount() != null) {
            observeLiveStreams()
        }
        observeNotifications()

        if (accountRepository.getCurrentAccount() != null) {
            gcmManager.register(null)
            // Stores whether the system currently allows this app's notifications, so a change
            // made in system settings is picked up on the next resume.
            settingsRepository.setPushEnabled(areNotificationsEnabled())
                    .subscribeBy(onError = {})
                    .addTo(resumeDisposables)
        }

        liveStreamRepository.subscribeControlChannels()

        lazyStore.resume(this)
        // Forgets the dismissed stream, so a stream closed earlier can show its banner again after
        // the activity comes back.
        currentStreamId = null
    }

    override fun onDestroy() {
        super.onDestroy()
        createDisposables.clear()
        resumeDisposables.clear()
        billingRepository.release()

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Later calls to getIntent then return the newest intent rather than the one that started
        // the activity.
        setIntent(intent)
    }
    // endregion

    // region Public methods
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(menuItem)
    }

    fun setNotificationText(text: String) {
        errorSnackbar?.setText(text)
    }

    fun setNotificationCount(count: Int) {
        errorSnackbar?.setCount(count)
    }

    /**
     * A null message counts as empty, and an empty message shows no banner. Tapping the banner
     * text hides it and runs the deep link.
     */
    open fun showDeepLinkMessage(arguments: DeepLinkArguments?) {
        if (arguments != null) {
            var message = arguments.message
            if (message == null) {
                message = ""
            }

            if (message.isNotEmpty()) {
                showNotificationBanner(
                    View.OnClickListener {
                        hideNotificationBanner()
                        executeDeepLink(arguments)
                    }, message
                )
            }
        }
    }

    /**
     * Once the publish key arrives, the message service is set up; errors are swallowed, leaving
     * the service unstarted.
     */
    private fun fetchPubNubPublishKey() {
        pubnubRepository.getPubNubPublishKey()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {}, onNext = {
                    messageServiceInstantiate.execute()
                })
                .addTo(compositeDisposable)
    }


    /**
     * With no current account nothing is sent, so the Sentry user stays as it was.
     */
    protected fun identifySentryUser() {
        accountRepository.getCurrentAccount()?.let {
            val sentryUser = User()
            sentryUser.id = it.id
            Sentry.setUser(sentryUser)
        }
    }

    fun showConnectionErrorIfOffline() {
        if (!NetworkChecker.isConnected(this)) {
            // Shows a fresh error view each time rather than the shared errorSnackbar.
            CommentErrorView(this).show()
        }
    }

    open fun onError2(th: Throwable) {
        Toast.makeText(this, th.localizedMessage, Toast.LENGTH_LONG)
                .show()
    }

    /**
     * On API 26 and above, the answer is true only if notifications are on for the app and no
     * channel is set to IMPORTANCE_NONE; with notifications on and one blocked channel it returns
     * false, and with no channels at all none() is true.
     */
    fun areNotificationsEnabled(): Boolean {
        return if (Build.VERSION.SDK_INT >= 26) {
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!mNotificationManager.areNotificationsEnabled()) {
                false
            } else mNotificationManager.notificationChannels.none {
                it.importance == NotificationManager.IMPORTANCE_NONE
            }
        } else {
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        }
    }

    protected fun isLiveStreamsEnabled(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // An unset preference counts as enabled.
        return preferences.getBoolean(getString(R.string.pn_settings_live_streams), true)
    }
    // endregion

    // region Private methods
    open fun handleDeepLink(arguments: DeepLinkArguments?) {
       // Does the same as handleMessageDeepLink, but can be overridden.
       if (shouldHandleDeepLink(arguments)) {
            showDeepLinkMessage(arguments)
        }
    }

    /**
     * Looks only at the first child of each NavHostFragment; a LiveStreamFragment deeper in that
     * child list is not counted.
     */
    private fun isLiveStreamFragmentShown(): Boolean {
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is NavHostFragment) {
                if (fragment.childFragmentManager.fragments.size > 0) {
                    if (fragment.childFragmentManager.fragments[0] is LiveStreamFragment) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * The nav host's primary fragment decides when it is a BaseFragment; with no nav host, no
     * primary fragment, or another fragment type, the link is handled.
     */
    open fun shouldHandleDeepLink(arguments: DeepLinkArguments?): Boolean {
        // look for first fragment
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        if (navHost != null) {
            // look for child fragment
            val fragment = navHost.childFragmentManager.primaryNavigationFragment
            if (fragment != null && fragment is BaseFragment) {
                return fragment.handleDeepLink(arguments)
            }
        }
        return true
    }

    private fun handleMessageDeepLink(arguments: DeepLinkArguments?) {
        if (shouldHandleDeepLink(arguments)) {
            showDeepLinkMessage(arguments)
        }
    }

    /**
     * Live-stream notifications are suppressed while a LiveStreamFragment is already on screen.
     */
    private fun handleDeepLinkIfNotLive(arguments: DeepLinkArguments?) {
        if (!isLiveStreamFragmentShown()) {
            showDeepLinkMessage(arguments)
        }
    }

    fun executeDeepLink(args: DeepLinkArguments) {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        // navHost may be null, in which case DeepLinkHandler receives a null NavController.
        deepLinkExecutor.execute(DeepLinkNavigationImpl(deepLinkHandler = DeepLinkHandler.from(this, navHost?.findNavController()), navigationHandler = NavigationHandler.from(this)), false, args)
    }

    open fun dispatchStartupResponse(startupResponse: StartupDto) {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        // Only direct children of the nav host that implement StartupCallback are notified.
        navHost?.childFragmentManager?.fragments?.forEach {
            if (it is StartupCallback) {
                it.onStartupLoaded(startupResponse)
            }
        }
    }

    private fun refreshBilling() {
        DebugLog.log("REFRESH BILLING", "??")
        // Billing is refreshed first, then the subscription state.
        billingRepository.refresh()
        DebugLog.log("REFRESH BILLING", "UPDATE DONE ")
        subscriptionRepository.refresh()
        DebugLog.log("SUBSCRIPTION STATE: ", "refresh startup")
    }

    open fun pausePlayback() {
        // The pause request goes to the media service as an intent action, started from the
        // application context.
        val intent = Intent(this, MediaPlayerService3::class.java)
        intent.action = "pause"
        getApplication().startService(intent)
    }

    fun loadStartup() {
        // With no account, the fetch starts without being awaited, so startup loads alongside it
        // rather than after it.
        if (accountRepository.getCurrentAccount() == null) {
            accountRepository.fetchAccount()
                    .subscribeBy(onError = {})
                    .addTo(compositeDisposable)
        }
        startupRepository.getStartup()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // A failed Either becomes a stream error, which the empty onError drops, so
                    // none of the steps below run.
                    it.getOrThrow()
                }
                .subscribeBy(onError = {}, onNext = { startupResponse ->
                    if (this !is TermsPolicyActivity) {
                        // Skipped on the terms screen itself, so it does not open itself again.
                        showLegalUpdateIfNeeded()
                    }
                    val isStaff = startupResponse.user?.isStaff ?: false
                    val isVerified = startupResponse.user?.isVerified ?: false
                    if (isStaff && isVerified) {
                        // Only verified staff need the publish key, and it is fetched only when
                        // none is cached, whether null or empty.
                        val pubnubId = pubnubRepository.cachedPublishKey()
                        if (pubnubId.isNullOrEmpty()) {
                            fetchPubNubPublishKey()
                        }
                    }
                    accountNotificationRepository.refresh()
                    refreshBilling()
                    dispatchStartupResponse(startupResponse)
                })
                .addTo(compositeDisposable)
    }

    private fun showLegalUpdateIfNeeded() {
        val user = accountRepository.getCurrentAccount()
        // Both flags are computed before the null check, but nothing is opened for a signed-out
        // user.
        val pp = isPrivacyPolicyUpdated()
        val tc = isTermsUpdated()

        if (user == null) {
            return
        }
        val legalDto = appRepository.appRegistration().legal()

        var legalType: TermsPolicyActivity.LegalType? = null

        // Both outdated gives both; only privacy gives pp; only terms gives tc; neither leaves
        // null and opens nothing.
        if (tc && pp) {
            legalType = TermsPolicyActivity.LegalType.both
        }
        if (!tc && pp) {
            legalType = TermsPolicyActivity.LegalType.pp
        } else if (tc && !pp) {
            legalType = TermsPolicyActivity.LegalType.tc
        }
        if (legalType != null) {
            // ignorePrevious is true and ignoreNext false for this opening of the terms screen.
            navigationHandler.openTermsPolicy(legalType, legalDto, ignoreNext = false, ignorePrevious = true)
        }
    }

    private fun isTermsUpdated(): Boolean {
        val agreedVersion = accountRepository.getCurrentAccount()?.agreedLegal
        val legal = appRepository.appRegistration().legal()
        return if (agreedVersion != null && legal != null && legal.termsConditions != null) {
            val agreed = agreedVersion.termsConditionsVersion
            val version = legal.termsConditions?.version ?: 0
            val url = legal.termsConditions?.url
            // Outdated means the accepted version is below the published one and a URL is given:
            // accepted 2, published 3 with a URL gives true. A missing published version counts as
            // 0, so it is never ahead of a non-negative accepted version.
            return if (agreed < version && url != null && url.isNotEmpty()) {
                true
            } else false
        } else {
            false
        }
    }

    private fun isPrivacyPolicyUpdated(): Boolean {
        val legal = appRepository.appRegistration().legal()
        val agreedVersion = accountRepository.getCurrentAccount()?.agreedLegal
        // Mirrors isTermsUpdated for the privacy policy: an accepted version below the published
        // one, with a non-empty URL, means an update is due.
        return if (agreedVersion != null && legal != null && legal.privacyPolicy != null) {
            val agreed = agreedVersion.privacyPolicyVersion
            val version = legal.privacyPolicy?.version ?: 0
            val url = legal.privacyPolicy?.url
            return if (agreed < version && url != null && url.isNotEmpty()) {
                true
            } else false
        } else {
            false
        }
    }

    open fun observeNotifications() {
        // Runs on each resume. doOnError shows the error as a toast, then the empty onError
        // swallows it so the stream simply ends.
        accountNotificationRepository.notifications()
                .doOnError(::onError2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {}, onNext = {
                    when (it.type) {
                        DeepLinkRequestType.MESSAGES -> {
                            handleMessageDeepLink(it)
                        }
                        DeepLinkRequestType.FRIENDS -> {
                            handleDeepLink(it)
                        }
                        DeepLinkRequestType.LIVE -> {
                            handleDeepLinkIfNotLive(it)
                        }
                        DeepLinkRequestType.UNKNOWN -> {
                            showDeepLinkMessage(it)
                        }
                        else -> {
                            showDeepLinkMessage(it)
                        }
                    }
                })
                .addTo(compositeDisposable)

        // A configuration change reloads startup data only for a signed-in account; the
        // subscription is kept separately so onPause can dispose it.
        appRepository.watchConfigurationUpdate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {}, onNext = {
                if (accountRepository.getCurrentAccount() != null) {
                    loadStartup()
                }
            }).apply {
                configurationDisposable = this
            }
    }

    private fun observeLiveStreams() {
        liveStreamRepository.stateObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {}, onNext = { event ->
                val streamId = event.streamId ?: ""
                val channelId = event.groupId
                val isStaff = accountRepository.getCurrentAccount()?.isStaff ?: false
                val hasLiveStreams = liveStreamRepository.isGroupLiveEnabled(channelId)
                when (event.state) {
                    // OFF hides the banner whatever the account type; STANDBY and LIVE show it
                    // only to non-staff users in groups where live is enabled.
                    LiveStreamStateDto.OFF -> {
                        hideLiveStreamBanner()
                    }
                    LiveStreamStateDto.STANDBY -> {
                        if (!isStaff && hasLiveStreams) {
                            showLiveStreamBanner(live = false, streamId = streamId, channelId = channelId)
                        }
                    }
                    LiveStreamStateDto.LIVE -> {
                        if (!isStaff && hasLiveStreams) {
                            showLiveStreamBanner(live = true, streamId = streamId, channelId = channelId)
                        }
                    }
                    else -> {
                    }
                }
            })
            .addTo(compositeDisposable)
    }

    fun hideNotificationBanner() {
        notificationBanner?.visibility = View.GONE
    }

    /**
     * Does nothing if either banner view is missing, if notifications are disabled, or while the
     * live banner is visible, so the live banner takes priority.
     */
    private fun showNotificationBanner(listener: View.OnClickListener?, message: String) {
        if (liveStreamBanner == null || notificationBanner == null) return
        if (!areNotificationsEnabled()) {
            return
        }
        if (liveStreamBanner?.isVisible == true) {
            return
        }
        notificationBannerText?.text = message
        notificationBannerClose?.setOnClickListener { hideNotificationBanner() }
        notificationBannerText?.setOnClickListener {
            // On the terms screen the caller's action is skipped and the tap only hides the
            // banner.
            listener?.takeUnless { _ -> this is TermsPolicyActivity }?.onClick(it)
            hideNotificationBanner()
        }
        notificationBanner?.let {
            it.visibility = View.VISIBLE
            // Cancelling the pending hide before posting a new one restarts the 5-second timer
            // when a second message arrives while the banner is up.
            it.removeCallbacks(hideBannerAction)
            it.postDelayed(hideBannerAction, TimeUnit.SECONDS.toMillis(NOTIF_DISPLAY_DURATION))
        }
    }

    fun hideLiveStreamBanner() {
        // currentChannelId is reset only if the banner view exists.
        liveStreamBanner?.let {
            it.visibility = View.GONE
            currentChannelId = null
        }
    }

    open fun showLiveStreamBanner(live: Boolean, streamId: String, channelId: String?) {
        // Passes only if notifications are allowed, the live-stream preference is on, and this
        // stream was not dismissed by the user since the last resume.
        if (!areNotificationsEnabled()) {
            return
        }
        if (!isLiveStreamsEnabled()) {
            return
        }
        if (currentStreamId == streamId) {
            return
        }

        // Views are looked up directly here rather than taken from the fields bindViews fills.
        val banner = findViewById<View>(R.id.live_stream_banner)
        val bannerText = findViewById<TextView>(R.id.live_stream_text)
        val bannerClose = findViewById<View>(R.id.live_stream_close)

        if (banner != null) {
            if (!isLiveStreamFragmentShown()) {
                if (live) {
                    bannerText?.text = resources.getString(R.string.live_streaming_header)
                } else {
                    bannerText?.setText(R.string.live_stream_banner)
                }
                bannerClose?.setOnClickListener {
                    // Only the close button records the stream as dismissed; tapping the text
                    // hides the banner without doing so, so the banner can come back for the same
                    // stream.
                    currentStreamId = streamId
                    hideLiveStreamBanner()
                }
                bannerText?.setOnClickListener {
                    hideLiveStreamBanner()
                    DeepLinkHandler.from(this).openLive(false, null)
                }
                // The notification banner is hidden so the two banners never show together.
                if (notificationBanner?.isVisible == true) {
                    notificationBanner?.visibility = View.GONE
                }

                banner.visibility = View.VISIBLE
                // Recorded so an event-bus LEAVE for this channel can hide the banner.
                currentChannelId = channelId
            }
        }
    }
    // endregion

    private fun bindViews() {
        // Called from onResume; the fields filled here gate showNotificationBanner and set which
        // notification banner views it updates.
        liveStreamText = findViewById<TextView>(R.id.live_stream_text)
        liveStreamBanner = findViewById<View>(R.id.live_stream_banner)
        liveStreamClose = findViewById<View>(R.id.live_stream_close)

        notificationBanner = findViewById<View>(R.id.notification_banner_chat)
        notificationBannerText = findViewById<TextView>(R.id.notification_banner_chat_text)
        notificationBannerClose = findViewById<View>(R.id.notification_banner_chat_close)
        eqIndicator = findViewById<ImageView>(R.id.eq_indicator)
    }
}
