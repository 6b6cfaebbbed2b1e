/*
 * Hosts the bottom-navigation screen. onCreate builds a NavigationViewModel from an injected
 * provider and wires it to a BottomNavigationViewObserver, which later takes the messaging badge
 * count from each startup response. On resume, deep-link arguments in the launch intent are
 * consumed and run through the inherited deep-link executor, and handling a deep link adds a
 * conversation fetch to the resume disposables. Back presses go first to the top fragment of the
 * navigation host's child back stack; when that stack is empty, a two-second confirmation window
 * on a main-looper Handler stands before finishing.
 */
package uk.co.valroro.activity

import javax.inject.Provider
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import dagger.hilt.android.AndroidEntryPoint
import androidx.lifecycle.ViewModelProvider
import base.NavigationViewModel
import conversation.ConversationRepository
import deeplink.DeepLinkNavigationImpl
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import app.fragment.BackHandler
import app.gcm.PushDeepLink
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import app.startup.StartupDto
import uk.co.valroro.lippert.R
import app.ext.ViewModelFactory

abstract class MainActivity : HomeActivity() {

    /**
     * True from the first back press on an empty stack until the two-second reset runs or a second
     * press finishes the activity.
     */
    private var exitPending: Boolean = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroy can remove the pending reset if the activity is destroyed before the two
     * seconds pass.
     */
    private var exitRunnable: Runnable? = null

    @Inject
    lateinit var badgeViewModelProvider: Provider<NavigationViewModel>
    /**
     * Not injected but assigned in onCreate, so setBadgeCount and canNavigateBack calls rely on
     * onCreate having run first.
     */
    lateinit var bottomNavigationViewObserver: BottomNavigationViewObserver
    @Inject
    lateinit var conversationsRepository: ConversationRepository
    @Inject
    lateinit var pushNotificationDeepLink: PushDeepLink

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_bottom_nav)
        // The factory calls badgeViewModelProvider only when this activity's ViewModelStore holds
        // no NavigationViewModel yet; otherwise the stored instance is returned.
        val navigationViewModel = ViewModelProvider(
            this,
            ViewModelFactory(badgeViewModelProvider::get)
        ).get(NavigationViewModel::class.java)
        bottomNavigationViewObserver = BottomNavigationViewObserver.create(
            this,
            navigationViewModel
        )
        lazyStore.attach(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        accountNotificationRepository.clear()
        exitRunnable?.let(handler::removeCallbacks)
    }

    override fun onResume() {
        super.onResume()
        // When consumeArguments returns null the execute call is skipped; the false argument is
        // passed straight to the executor.
        pushNotificationDeepLink
            .consumeArguments(intent)
            ?.let { deepLinkExecutor.execute(DeepLinkNavigationImpl.create(this, navigationHandler), false, it) }
    }

    override fun handleDeepLink(args: DeepLinkArguments?) {
        super.handleDeepLink(args)
        resumeDisposables.add(conversationsRepository.getConversations())
    }

    override fun dispatchStartupResponse(startupResponse: StartupDto) {
        super.dispatchStartupResponse(startupResponse)
        bottomNavigationViewObserver.setBadgeCount(startupResponse
            .notificationCountData
            .messagingBubbleCount)
    }

    /**
     * Asks the bottom navigation observer, not the fragment back stack; getBackStackCount reports
     * the latter.
     */
    fun hasPendingNavigation(): Boolean {
        return bottomNavigationViewObserver.canNavigateBack()
    }

    // On the root screen a second back press within two seconds is needed to leave.
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        val backStackCount = fragment?.childFragmentManager?.backStackEntryCount

        // A null host fragment makes backStackCount null, which is not 0, so the first branch runs
        // and ends in super.onBackPressed. Example: with 2 entries, a top fragment whose
        // handleBack returns true consumes the press; false or a fragment that is not a
        // BackHandler falls back to super.
        when {
            backStackCount != 0 -> {
                val fragments = fragment?.childFragmentManager?.fragments
                val lastFragment = fragments?.get(fragments.size - 1)
                if ((lastFragment as? BackHandler)?.handleBack() != true) {
                    super.onBackPressed()
                }
            }
            !exitPending -> {
                exitPending = true
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_LONG).show()
                // The reset is posted for 2000 ms; a second press inside that window reaches the
                // else branch and finishes.
                val runnable = Runnable(::resetExitPending)
                handler.postDelayed(runnable, TimeUnit.SECONDS.toMillis(2))
                exitRunnable = runnable
            }
            else -> finish()
        }
    }

    private fun resetExitPending() {
        exitPending = false
    }

    /** Leaving a conversation: the unread counts on the bar are fetched again. */
    fun onChatPaused() = loadStartup()

    /**
     * Returns 0 when no host fragment is found.
     */
    fun getBackStackCount(): Int {
        val fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        return fragment?.childFragmentManager?.backStackEntryCount ?: 0
    }

    /**
     * Concrete entry point for the abstract MainActivity; it extends Hilt_MainActivity_EntryPoint
     * with MainActivity named as its base.
     */
    @AndroidEntryPoint(MainActivity::class)
    class EntryPoint : Hilt_MainActivity_EntryPoint()
}
