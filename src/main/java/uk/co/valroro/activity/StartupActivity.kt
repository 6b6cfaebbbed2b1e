/*
 * Shows a splash screen, watches StartupViewModel state and turns each state into navigation:
 * home, the onboarding video, a paywall, a deep link, or error dialogs. onCreate builds the view
 * model and subscribes to its LiveData, so the observer is in place before onResume asks it to
 * observe the account. Every navigating branch goes through checkOsVersion, which runs the
 * force-upgrade check, then the OS-deprecation warning, and only then the branch itself. The home
 * and deep-link paths end with finish(), so the splash is closed once the next screen opens.
 */
package uk.co.valroro.activity

import javax.inject.Provider
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ext.ViewModelFactory
import app.ext.enableImmersiveMode
import app.gcm.PushDeepLink
import app.network.DeviceHelper
import app.platform.NavigationHandler
import app.startup.BaseActivity2
import app.startup.StartupViewModel
import common.resources.showDialog
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import onboarding.createAppNavigation
import onboarding.createWelcomeVideoNavigation
import paywall.PaywallNavigator
import paywall.activityNavigator
import errors.CommentErrorView
import app.billing.domain.AccountSource
import uk.co.valroro.domain.welcome.TermsPolicyActivity
import uk.co.valroro.feature.onboarding.ui.AppOnBoardingNavigation
import uk.co.valroro.feature.onboarding.ui.WelcomeVideoNavigation
import uk.co.valroro.lippert.R
import upgrade.ForceUpgradeHandler

abstract class StartupActivity : BaseActivity2() {
    @Inject lateinit var viewModelProvider: Provider<StartupViewModel>
    @Inject lateinit var navigationHandler: NavigationHandler
    @Inject lateinit var pushNotificationDeepLink: PushDeepLink
    @Inject lateinit var forceUpgradeDialogFactory: ForceUpgradeHandler

    private val onboardingNavigation: AppOnBoardingNavigation = createAppNavigation()
    private val contactsSync: PaywallNavigator = activityNavigator()
    private val welcomeVideoNavigation: WelcomeVideoNavigation = createWelcomeVideoNavigation()

    private lateinit var loadingTextView: TextView
    private lateinit var snackbars: CommentErrorView
    private lateinit var viewModel: StartupViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        loadingTextView = findViewById(R.id.loading_text_view)
        snackbars = CommentErrorView(this)
        enableImmersiveMode()

        // The factory defers to the injected Provider, so a new StartupViewModel is requested only
        // when ViewModelProvider has none stored for this activity; after a configuration change
        // the existing one is reused.
        viewModel = ViewModelProvider(this, ViewModelFactory { viewModelProvider.get() })
            .get(StartupViewModel::class.java)

        viewModel.state.observe(this) { state ->
            handleState(state)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so returning from the paywall or another
        // screen triggers the account check again.
        viewModel.observeAccount()
    }

    fun handleState(state: StartupViewModel.State) {
        when (state) {
            is StartupViewModel.State.Loading -> loadingTextView.setText(state.message)
            // NoVideo opens home and closes the splash, so pressing back does not return to it.
            StartupViewModel.State.Onboarding.NoVideo -> checkOsVersion {
                navigationHandler.openHome()
                finish()
            }
            is StartupViewModel.State.Onboarding.OpenVideo -> checkOsVersion {
                // The terms or welcome step runs only from the callback given to show, after the
                // video screen reports back; this activity is not finished on this path.
                welcomeVideoNavigation.show(state.videoUri) { openTermsPolicy(state) }
            }
            is StartupViewModel.State.PaywallState.Paid -> checkOsVersion { routeDeepLink() }
            is StartupViewModel.State.PaywallState.Unpaid -> checkOsVersion {
                // Every AccountSource id is passed as a tag, and turning them into a set collapses
                // any duplicate ids. Only a PurchaseSuccess result goes on to the deep link; any
                // other result leaves the user on this screen.
                contactsSync.launch(
                    withTags = (emptyList<AccountSource>() + AccountSource.all).map(AccountSource::id).toSet()
                ) { result ->
                    if (result is PaywallNavigator.PurchaseResult.PurchaseSuccess) {
                        routeDeepLink()
                    }
                }
            }
            is StartupViewModel.State.Error -> {
                // cover with internet check
                if (!DeviceHelper.NetworkChecker.isConnected(this)) {
                    // The offline snackbar and the retry dialog are independent: offline with a
                    // retryAction shows both, while online with no retryAction shows nothing.
                    snackbars.show()
                }
                state.retryAction?.let { action -> showConnectionError(action) }
            }
        }
    }

    private fun openTermsPolicy(state: StartupViewModel.State.Onboarding.OpenVideo) {
        // hasOnboardingVideo picks the legal-document screen, asking for approval of both document
        // types; otherwise the welcome screen opens, told whether to use a magic link.
        if (state.hasOnboardingVideo) navigationHandler.openLegalDocument(
            approveLegals = TermsPolicyActivity.LegalType.both,
            documents = state.legalDto,
            true
        )
        else navigationHandler.openWelcome(state.useMagicLink)
    }

    fun showConnectionError(action: () -> Unit) {
        showDialog {
            it.setMessage(getString(R.string.connection_error))
            it.setTitle(getString(R.string.check_connection))
            it.setPositiveText(getString(R.string.retry))
            // Only the positive button runs the retry; the cancel button has no listener, so it
            // never runs the action.
            it.setPositiveClickListener { action.invoke() }
            it.setNegativeText(getString(R.string.cancel_button))
        }.show()
    }

    private fun showOsDeprecatedWarning(action: () -> Unit) {
        // On a stale legacy device the action runs only from the dialog's OK button; otherwise it
        // runs at once. The dialog also shows the offline snackbar when it appears.
        if (viewModel.isStaleOnLegacyDevice()) {
            showDialog { builder ->
                builder.setMessage(getString(R.string.warning))
                builder.setTitle(getString(R.string.dialog_os_deprecated_desc))
                builder.setNegativeText(getString(R.string.ok_button))
                builder.setNegativeClickListener { action.invoke() }
                builder.setShowListener {
                    if (!DeviceHelper.NetworkChecker.isConnected(this)) {
                        snackbars.show()
                    }
                }
            }.show()
        } else {
            action.invoke()
        }
    }

    /**
     * The order is fixed: the force-upgrade check first, then the OS warning, then the caller's
     * action.
     */
    fun checkOsVersion(action: () -> Unit) {
        showForceUpgradeDialog {
            showOsDeprecatedWarning(action)
        }
    }

    private fun routeDeepLink() {
        // Onboarding supplies deep-link arguments when it has them. When it passes null, they are
        // resolved from the launch intent and attached to that intent by PushDeepLink before the
        // link opens and the splash finishes.
        onboardingNavigation.navigateOnComplete { deepLinkArgs ->
            val resolvedLinkArgs = deepLinkArgs ?: viewModel.resolveDeepLink(intent).also { resolved ->
                intent?.let { pushNotificationDeepLink.attachArguments(it, resolved) }
            }
            navigationHandler.openDeepLink(resolvedLinkArgs)
            finish()
        }
    }

    fun showForceUpgradeDialog(action: () -> Unit) {
        // When the handler builds no dialog (null), the action runs immediately; otherwise the
        // action is handed to the dialog builder and is not run here.
        forceUpgradeDialogFactory.buildUpgradeDialog(action)?.show() ?: action()
    }

    @AndroidEntryPoint(StartupActivity::class)
    class EntryPoint : Hilt_StartupActivity_EntryPoint()
}
