/*
 * Shows the account settings screen built from a preference XML, and changes which entries are
 * visible and clickable from three streams on a shared view model. onCreatePreferences inflates
 * the XML and stores the entries in nullable fields. onViewCreated then creates the navigation and
 * error helpers, observes the view state, subscription and account streams, and restyles the host
 * activity's chrome. Each stream emits a Result: success updates titles, visibility or click
 * listeners, and failure hides entries and shows an error. Taps open dialogs, in-app destinations,
 * a web page, the paywall or logout.
 */
package uk.co.valroro.domain.settings

import app.account.AccountRepository
import actionbar.ActionBarConfig
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import changeemail.ChangeEmailDialogFragment
import app.changename.ChangeNameDialogFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.ext.ViewModelFactory
import app.ext.setNavigationBarColor2
import dagger.hilt.android.AndroidEntryPoint
import errors.CommentErrorView
import app.fragment.getFloatingButton
import javax.inject.Provider as InstanceProvider
import javax.inject.Inject
import javax.inject.Named
import app.injection.AppDataClearer
import app.platform.NavigationHandler
import paywall.PaywallNavigator
import paywall.fragmentNavigator
import app.settings.UserSettingsViewModel
import app.billing.domain.AccountSource
import theme.ThemeColors
import uk.co.valroro.activity.HomeActivity
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.feature.webview.AppWebView
import uk.co.valroro.feature.webview.WebViewFragment
import uk.co.valroro.lippert.R

/**
 * Every preference field stays null when its key is missing from the XML, so each later use goes
 * through a null-safe call.
 */
abstract class UserSettingsFragment : PreferenceFragmentCompat() {
    private var pnSettingsPref: Preference? = null
    private var changePasswordPref: Preference? = null
    private var logoutPref: Preference? = null
    private var deleteAccountPref: Preference? = null
    private var debugSubscriptionPref: Preference? = null
    private var subscriptionCategory: PreferenceCategory? = null
    private var emailsPref: Preference? = null
    private var changeNamePref: Preference? = null
    private var changeEmailPref: Preference? = null

    /**
     * Assigned in onViewCreated, so it must not be read before the view exists.
     */
    lateinit var navigationHandler: NavigationHandler

    /**
     * Also assigned in onViewCreated; the observers that call it can only be registered after that
     * assignment.
     */
    lateinit var snackbars: CommentErrorView

    @Inject
    lateinit var clearAppDataAndLogout: AppDataClearer

    @Inject
    lateinit var session: AccountRepository

    @Inject
    lateinit var viewModelProvider: InstanceProvider<UserSettingsViewModel>

    /**
     * Created on first access, which is in onCreatePreferences, so viewModelProvider must already
     * be injected by then. ViewModelProvider scopes the instance to this fragment, so later reads
     * return the same view model.
     */
    private val viewModel: UserSettingsViewModel by lazy {
        val provider = viewModelProvider
        ViewModelProvider(this, ViewModelFactory { provider.get() }).get(UserSettingsViewModel::class.java)
    }

    private val paywallNavigator: PaywallNavigator = fragmentNavigator()

    /**
     * The email settings path is appended to this value with no separator, so a trailing slash
     * here would produce a double slash.
     */
    @field:[Inject Named("serverUrl")]
    lateinit var serverUrl: String

    /**
     * The outer class is abstract, so this nested subclass is the form that can actually be
     * instantiated and injected.
     */
    @AndroidEntryPoint(UserSettingsFragment::class)
    class EntryPoint : Hilt_UserSettingsFragment_EntryPoint()

    private fun initPreferences() {
        pnSettingsPref = findPreference<Preference>(getString(R.string.pn_settings))
        changePasswordPref = findPreference<Preference>(getString(R.string.change_password))
        logoutPref = findPreference<Preference>(getString(R.string.logout))
        deleteAccountPref = findPreference<Preference>(getString(R.string.delete_account))
        debugSubscriptionPref = findPreference<Preference>(getString(R.string.pref_debug_subscription))
        /**
         * This cast throws ClassCastException if the key resolves to a preference that is not a
         * category. A missing key gives null instead.
         */
        subscriptionCategory = findPreference<Preference>(getString(R.string.subscription)) as PreferenceCategory?
        emailsPref = findPreference<Preference>(getString(R.string.pn_emails))
        changeNamePref = findPreference<Preference>(getString(R.string.change_name))
        changeEmailPref = findPreference<Preference>(getString(R.string.change_email))
    }

    /**
     * Accounts that use a magic link hide both the email and the password entries. The name entry
     * is set visible again here because the failure path in onSubscriptionStateLoaded hides it.
     */
    private fun applySubscriptionState(viewState: UserSettingsViewModel.ViewState) {
        subscriptionCategory?.isVisible = viewState.supportsSubscription
        emailsPref?.isVisible = viewState.supportsEmailNotification
        changeNamePref?.isVisible = true
        changeEmailPref?.isVisible = !viewState.usesMagicLink
        changePasswordPref?.isVisible = !viewState.usesMagicLink
    }

    private fun configureWindow(view: View) {
        requireActivity().setNavigationBarColor2(Color.BLACK)
        // The colours are looked up by the names "post_detail" and "post_background" in
        // ThemeColors.
        setDivider(ColorDrawable(ThemeColors.of(this).color("post_detail")))
        setDividerHeight(1)
        view.setBackgroundColor(ThemeColors.of(this).color("post_background"))

        val bottomNavigation = activity?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        val actionBarLayout = activity?.findViewById<View>(R.id.actionbar_layout)

        // Hides the floating button and bottom navigation and shows the action bar while this
        // screen is open; nothing in this class restores them.
        getFloatingButton()?.isVisible = false
        bottomNavigation?.isVisible = false
        actionBarLayout?.isVisible = true

        (requireActivity() as? HomeActivity)?.let { homeActivity ->
            homeActivity.actionBarController.configure(
                homeActivity,
                ActionBarConfig.fromActivity(homeActivity)
            )
        }

        val toolbarLayout = activity?.findViewById<Toolbar>(R.id.tb)
        // This cast throws if the toolbar's parent is not an AppBarLayout. A missing toolbar
        // leaves params null and skips both steps.
        val params = toolbarLayout?.layoutParams as AppBarLayout.LayoutParams?
        params?.scrollFlags = 0
        // The params are assigned back so that the toolbar picks up the cleared scroll flags,
        // which stop it from scrolling away with the list.
        toolbarLayout?.layoutParams = params
    }

    /**
     * Must run after navigationHandler and snackbars are assigned, because the observers and click
     * handlers use them.
     */
    private fun bindPreferences() {
        observeSubscriptionState()
        observeSubscription()
        observeAccount()

        pnSettingsPref?.setOnPreferenceClickListener {
            onNotificationsClick(it)
        }

        emailsPref?.setOnPreferenceClickListener {
            onEmailsClick(it)
        }

        logoutPref?.setOnPreferenceClickListener {
            onLogoutClick(it)
        }
        deleteAccountPref?.setOnPreferenceClickListener {
            onDeleteAccountClick(it)
        }

        // LiveData only delivers to observers once the view lifecycle is started, so this
        // placeholder stays until onSubscriptionLoaded sets the real title.
        debugSubscriptionPref?.title = getString(R.string.loading)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both helpers are assigned before bindPreferences, because its observers may call
        // snackbars.
        navigationHandler = NavigationHandler.create(requireActivity())
        snackbars = CommentErrorView(view)
        bindPreferences()
        configureWindow(view)
    }

    private fun openEmailSettings() {
        val url = serverUrl + "/webview/profile/settings/emails"
        val args = WebViewFragment.Args(
            url,
            pageTitle = getString(R.string.pn_emails),
            colorScheme = AppWebView.ColorScheme.WALL
        )
        findNavController()
            .navigate(R.id.action_to_webViewFragment, args.toBundle())
    }

    private fun editEmail(email: String) {
        val dialog = ChangeEmailDialogFragment.newInstance(email)
        dialog.setOnResultListener { updateEmailSummary(it) }
        dialog.showIn(activity)
    }

    private fun editName(name: String) {
        val dialog = ChangeNameDialogFragment.newInstance(name)
        dialog.setOnResultListener { updateNameSummary(it) }
        dialog.showIn(activity)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, null)
        initPreferences()
        // Returns early when the view state has no value yet or holds a failure; the XML defaults
        // then apply until the observer delivers a state.
        val state = viewModel.viewState.value?.getOrNull() ?: return
        applySubscriptionState(state)
    }

    override fun onCreateRecyclerView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        savedInstanceState: Bundle?
    ): RecyclerView {
        return (super.onCreateRecyclerView(inflater, parent, savedInstanceState)
            .apply {
                // Turning off item animation makes visibility changes apply at once, with no
                // animated transition.
                itemAnimator = null
            })
    }

    private fun logout() {
        clearAppDataAndLogout.runLogout(requireActivity())
    }

    private fun onChangeNameClick(account: Account, preference: Preference): Boolean {
        editName(account.displayName.orEmpty())
        return true
    }

    private fun onChangeEmailClick(account: Account, preference: Preference): Boolean {
        editEmail(account.email.orEmpty())
        return true
    }

    /**
     * The password change reuses the forgotten-password flow, prefilled with the account email, or
     * with an empty string when the email is null.
     */
    private fun onChangePasswordClick(account: Account, preference: Preference): Boolean {
        navigateTo(account.email.orEmpty())
        return true
    }

    /**
     * Each click handler returns true to tell the preference framework that the click was handled.
     */
    private fun onNotificationsClick(preference: Preference): Boolean {
        findNavController()
            .navigate(R.id.action_to_notification_settings)
        return true
    }

    private fun onEmailsClick(preference: Preference): Boolean {
        openEmailSettings()
        return true
    }

    private fun onLogoutClick(preference: Preference): Boolean {
        logout()
        return true
    }

    private fun onDeleteAccountClick(preference: Preference): Boolean {
        findNavController()
            .navigate(R.id.action_to_deleteAccount)
        return true
    }

    /**
     * Called from the dialog result listener, so only the summary text changes and the captured
     * Account stays the same.
     */
    private fun updateEmailSummary(email: String) {
        changeEmailPref?.summary = email
    }

    private fun updateNameSummary(name: String) {
        changeNamePref?.summary = name
    }

    private fun observeAccount() {
        viewModel.user.observe(viewLifecycleOwner) {
            onAccountLoaded(it)
        }
    }

    private fun observeSubscription() {
        viewModel.subscriptionState.observe(viewLifecycleOwner) {
            onSubscriptionLoaded(it)
        }
    }

    private fun observeSubscriptionState() {
        viewModel.viewState.observe(viewLifecycleOwner) {
            onSubscriptionStateLoaded(it)
        }
    }

    private fun navigateTo(email: String) {
        navigationHandler.openForgottenPassword(email)
    }

    /**
     * The name, email and password entries have no click listener until an account loads
     * successfully. Each later success replaces the listeners with ones bound to the newest
     * Account.
     */
    private fun onAccountLoaded(result: Result<Account>) {
        result.fold(
            onSuccess = { account ->
                changeNamePref?.setOnPreferenceClickListener {
                    onChangeNameClick(account, it)
                }

                changeEmailPref?.setOnPreferenceClickListener {
                    onChangeEmailClick(account, it)
                }

                changePasswordPref?.setOnPreferenceClickListener {
                    onChangePasswordClick(account, it)
                }
            },
            onFailure = {
                snackbars.showError(it)
            }
        )
    }

    /**
     * The category visibility is also set by applySubscriptionState, so whichever stream emits
     * last decides it. Subscribed users get a null listener, which makes the entry do nothing on
     * tap.
     */
    private fun onSubscriptionLoaded(result: Result<UserSettingsViewModel.SubscriptionState>) {
        result.fold(
            onSuccess = {
                subscriptionCategory?.isVisible = true
                debugSubscriptionPref?.title = it.title
                debugSubscriptionPref?.summary = it.summary

                val clickListener = if (!it.isSubscribed) {
                    Preference.OnPreferenceClickListener { onDebugSubscriptionClick(it) }
                } else {
                    null
                }
                debugSubscriptionPref?.setOnPreferenceClickListener((clickListener))
            },
            onFailure = {
                subscriptionCategory?.isVisible = false
                snackbars.showError(it)
            }
        )
    }

    // Opens the paywall for every known product and reloads after a successful purchase
    private fun onDebugSubscriptionClick(preference: Preference): Boolean {
        // toSet removes any duplicate keys; with AccountSource.all holding two sources, the set
        // has at most two product ids.
        val productIds = (emptyList<AccountSource>() + AccountSource.all).map { it.key() }.toSet()
        paywallNavigator.launch(productIds) { result ->
            if (result is PaywallNavigator.PurchaseResult.PurchaseSuccess) {
                // Only a successful purchase triggers a reload; every other result is ignored.
                viewModel.reloadUser()
            }
        }
        return true
    }

    /**
     * On failure the account entries lose their click listeners as well as being hidden. A later
     * success here shows them again, but the listeners come back only when onAccountLoaded runs
     * again.
     */
    private fun onSubscriptionStateLoaded(result: Result<UserSettingsViewModel.ViewState>) {
        result.fold(
            onSuccess = { viewState ->
                applySubscriptionState(viewState)
            },
            onFailure = {
                subscriptionCategory?.isVisible = false
                emailsPref?.isVisible = false
                changeNamePref?.isVisible = false
                changeNamePref?.setOnPreferenceClickListener(null)
                changeEmailPref?.isVisible = false
                changeEmailPref?.setOnPreferenceClickListener(null)
                changePasswordPref?.isVisible = false
                changePasswordPref?.setOnPreferenceClickListener(null)
                snackbars.showError(it)
            }
        )
    }
}
