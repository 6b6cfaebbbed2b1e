/*
 * Runs a screen that switches between sign-up and log-in modes for an email and password. A
 * submitted sign-up calls the view model's register; when an account comes back, the same fields
 * are used to log in. A successful login registers with GCM whatever the outcome, then shows the
 * paywall or goes straight to onboarding, which finally opens a deep link. The view model's
 * LiveData streams feed the callback lambdas, and `emailErrorPending` carries state from a
 * register failure to the login failure that may follow it.
 */
package uk.co.valroro.domain.register

import actionbar.ActionBarConfig
import app.provider.AppService
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import app.ext.ViewModelFactory
import app.ext.setStatusBarColor
import app.gcm.GcmManager
import javax.inject.Inject
import javax.inject.Provider
import dagger.hilt.android.AndroidEntryPoint
import onboarding.createAppNavigation
import paywall.PaywallNavigator
import paywall.activityNavigator
import app.platform.NavigationHandler
import app.platform.ToastFactory
import theme.ThemeColors
import uk.co.valroro.activity.HomeActivity
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.account.model.value.RegisterError
import uk.co.valroro.feature.onboarding.ui.AppOnBoardingNavigation
import uk.co.valroro.lippert.R
import validation.InputValidator
import app.register.RegisterViewModel
import app.register.RegisterViewModel.OnUserAuthenticated as UserAuthenticated
import app.widget.TextViewStyler
import app.widget.ViewClickBinder

abstract class RegisterUserActivity : HomeActivity() {

    lateinit var loginRegisterTitle: TextView
    lateinit var emailEditText: EditText
    lateinit var passwordEditText: EditText
    lateinit var passwordSubTest: TextView
    lateinit var signInButton: TextView
    lateinit var logInButton: TextView
    private lateinit var progressBarContainer: RelativeLayout
    private lateinit var passwordTextInput: TextInputLayout
    /**
     * Set only when registration failed with an email error and a login with the same fields was
     * started instead; `onLoginError` reads it once and clears it.
     */
    private var emailErrorPending = false

    @Inject
    lateinit var viewModelProvider: Provider<RegisterViewModel>

    @Inject
    lateinit var mToastHelper: ToastFactory

    @Inject
    lateinit var facebookLogger: AppService

    /**
     * Starts equal to `registrationEnabled`, so with registration off the screen can only ever be
     * in login mode.
     */
    private var signUpMode: Boolean = false //else is logInMode
    private var registrationEnabled = true

    private val paywallHelper: PaywallNavigator = activityNavigator()
    private val onBoardingNavigation: AppOnBoardingNavigation = createAppNavigation()

    private val onSwitchToLogin = {
        showLoginMode()
    }

    private val onTextChangedUpdate = {
        refreshSignInButton()
    }

    private val onUserAuthenticatedCallback = { userAuthenticated: UserAuthenticated ->
        onAuthenticated(userAuthenticated)
    }

    private val onBoardingResultCallback: (DeepLinkArguments?) -> Unit = {
        progressBarContainer.visibility = View.GONE
        navigationHandler.openDeepLink(it)
    }

    /**
     * Registration succeeded, so log the completion event and log in with the same field values,
     * which leads to `authenticated` if it works.
     */
    private val onAccountReady = { _: Account ->
        facebookLogger.logEvent("fb_mobile_complete_registration")
        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        viewModel.login(email, password)
    }

    private val onRegisterError = { error: RegisterError ->
        hideProgress()
        if (error.isEmailError) {
            emailErrorPending = true
            submitSignUp()
        } else if (error.emailAlreadyTaken()) {
            showToast(R.string.email_already_taken)
        }
    }

    private val onLoginError = { error: BasicError ->

        if (emailErrorPending) {
            emailErrorPending = false
            emailEditText.error = emailEditText.resources.getString(R.string.error_message_login_from_register)
            emailEditText.requestFocus()
        } else if (error.errorCode == 403) {
            emailEditText.error = emailEditText.resources.getString(R.string.error_message_login)
            emailEditText.requestFocus()
        }

        hideProgress()
        Toast.makeText(this@RegisterUserActivity, getString(R.string.login_email_failed), Toast.LENGTH_LONG).show()
    }

    private val onErrorMessage = { error: BasicError ->
        val errorMessage = error.errorMessage

        if (!errorMessage.isBlank()) {
            errorSnackbar?.show(errorMessage)
        }
    }

    /**
     * Shows any string resource id emitted on the view model's `paywallVersion` stream as a toast.
     */
    private val onErrorResIdReceived = { resId: Int ->
        showToast(resId)
    }

    /**
     * Bound to the main button in login mode; despite the name it starts a login through
     * `submitSignUp`.
     */
    internal fun onSignUpClicked(view: View) {
        submitSignUp()
    }

    /**
     * Bound to the main button in sign-up mode; it starts registration through `submitLogin`.
     */
    internal fun onLoginClicked(view: View) {
        submitLogin()
    }

    val focusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        handleFocusKeyboard(v, hasFocus)
    }

    /**
     * Scoped to this activity through `ViewModelProvider`, so the injected provider is called only
     * when the store has no `RegisterViewModel` yet, and the instance survives configuration
     * changes.
     */
    protected val viewModel: RegisterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory { viewModelProvider.get() }).get(RegisterViewModel::class.java)
    }

    override fun onBackPressed() {
        // From login mode with registration enabled, back returns to sign-up; otherwise it closes
        // this task's activities.
        if (registrationEnabled && !signUpMode) {
            showSignUpMode()
        } else {
            finishAffinity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_user)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        setStatusBarColor(this, ThemeColors.get(this).getColor("wall_background"))

        // Read before any mode is shown, because the initial mode and the back behaviour both
        // depend on it.
        registrationEnabled = appRepository.appFeatures().registrationEnabled()
        signUpMode = registrationEnabled

        loginRegisterTitle = findViewById(R.id.login_register_title)
        emailEditText = findViewById(R.id.reg_email)
        passwordEditText = findViewById(R.id.reg_password)
        passwordSubTest = findViewById(R.id.password_sub_text)
        signInButton = findViewById(R.id.sign_up_p_sign_up_button)
        logInButton = findViewById(R.id.sign_up_p_log_in_button)
        progressBarContainer = findViewById(R.id.progress_bar_container)

        passwordTextInput = findViewById(R.id.password_text_input)

        // Returning false from `onCreateActionMode` cancels selection actions, so the
        // text-selection menu is allowed only while the password is masked; no item is ever
        // handled.
        passwordTextInput.editText?.setCustomSelectionActionModeCallback(object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) =
                passwordTextInput.editText?.transformationMethod is PasswordTransformationMethod

            override fun onDestroyActionMode(mode: ActionMode?) {}

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
        })
        passwordTextInput.setEndIconTintList(ColorStateList.valueOf(ThemeColors.get(this).getColor("wall_text")))
        val hintColor = ThemeColors.withAlpha(ThemeColors.get(this).getColor("wall_text"), 0.5f)

        emailEditText.setHintTextColor(hintColor)
        passwordEditText.setHintTextColor(hintColor)

        passwordEditText.onFocusChangeListener = focusChangeListener
        emailEditText.onFocusChangeListener = focusChangeListener

        // Sets the button's active styling for whatever text the fields start with; the watchers
        // below refresh it on every later edit of either field.
        refreshSignInButton()
        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) = s?.let { onTextChangedUpdate() } ?: Unit
        })

        refreshSignInButton()
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = s?.let { onTextChangedUpdate() } ?: Unit
        })

        // The secondary button only ever switches to login mode; it is made invisible once that
        // mode is shown.
        ViewClickBinder.bind(logInButton) { pv -> onSwitchToLogin() }

        if (registrationEnabled) {
            showSignUpMode()
        } else {
            showLoginMode()
        }

        // These observers drive the whole flow: `account` leads to login, `authenticated` leads to
        // navigation, and the error streams reset the UI.
        viewModel.account.observe(this, onAccountReady)
        viewModel.registerError.observe(this, onRegisterError)
        viewModel.refreshError.observe(this, onLoginError)
        viewModel.authenticated.observe(this, onUserAuthenticatedCallback)
        viewModel.legalError.observe(this, onErrorMessage)
        viewModel.paywallVersion.observe(this, onErrorResIdReceived)
    }

    /**
     * Both GCM outcomes continue to the same result, so a failed push registration never blocks
     * entry.
     */
    private fun onAuthenticated(userAuthenticated: UserAuthenticated) {
        viewModel.sendLegalDocuments()
        gcmManager.register(object : GcmManager.RegistrationCallback {
            override fun onSuccess() {
                handleAuthResult(userAuthenticated)
            }

            override fun onError() {
                handleAuthResult(userAuthenticated)
            }
        })
    }

    /**
     * Styling only: the button still accepts clicks when inactive, and the submit methods run
     * their own field validation.
     */
    private fun refreshSignInButton() {
        val isEmailValid = InputValidator.isValidEmail(emailEditText.text.toString().trim())
        val isPasswordValid = passwordEditText.text.toString().length > 0
        TextViewStyler.setActive(signInButton, isEmailValid && isPasswordValid)
    }

    private fun handleAuthResult(userAuthenticated: UserAuthenticated) {
        // Purchase success continues to onboarding; any other paywall result cancels and closes
        // the task, so the user cannot get past the paywall without buying.
        if (userAuthenticated.showPaywall) {
            progressBarContainer.visibility = View.VISIBLE
            paywallHelper.launch(
                onResult = { result ->
                    when (result) {
                        is PaywallNavigator.PurchaseResult.PurchaseSuccess -> onBoardingNavigation.navigateOnComplete(onBoardingResultCallback)
                        else -> {
                            setResult(Activity.RESULT_CANCELED)
                            finishAffinity()
                        }
                    }
                }
            )
        } else {
            onBoardingNavigation.navigateOnComplete(onBoardingResultCallback)
        }
    }

    fun hideProgress() {
        progressBarContainer.visibility = View.GONE
    }

    /**
     * The live-stream banner from the base activity is never shown on this screen.
     */
    override fun showLiveStreamBanner(isLive: Boolean, streamId: String, text: String?) {
        //no-op
    }

    /**
     * Validates only the email format and that the password has no line breaks, then logs in; the
     * stronger password check is used only for registration.
     */
    private fun submitSignUp() {
        val isEmailValid = InputValidator.validateEmail(emailEditText)
        val isPassValid = InputValidator.validateNoLineBreaks(passwordEditText)
        // Invalid input returns before any request, so the progress overlay is not shown and the
        // field errors set by the validators stay visible.
        if (!isEmailValid || !isPassValid) return

        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        viewModel.login(email, password)
        showProgress()
    }

    /**
     * Requires a valid email and a password that passes the strength check before registering; for
     * example, a correct email with a weak password stops here.
     */
    private fun submitLogin() {
        val isEmailValid = InputValidator.validateEmail(emailEditText)
        val isValidPass = InputValidator.validatePasswordStrength(passwordEditText)
        if (!isEmailValid || !isValidPass) return

        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        viewModel.register(email, password)
        showProgress()
    }

    /**
     * Clears old field errors and re-binds the hint line under the password to open
     * forgotten-password, since sign-up mode re-binds it to do nothing.
     */
    private fun showLoginMode() {
        signUpMode = false
        loginRegisterTitle.text = getString(R.string.sign_up_p_log_in)
        passwordSubTest.text = getString(R.string.login_forgotten_password)
        emailEditText.error = null
        passwordEditText.error = null
        ViewClickBinder.bind(passwordSubTest) { NavigationHandler.from(this@RegisterUserActivity).openForgottenPassword(null) }
        signInButton.text = getString(R.string.sign_up_p_log_in)
        logInButton.visibility = View.INVISIBLE
        // In login mode the main button submits a login.
        signInButton.setOnClickListener(this::onSignUpClicked)

        lazyStore.configure(this, ActionBarConfig.login())
    }

    private fun showSignUpMode() {
        signUpMode = true
        passwordSubTest.text = getString(R.string.minimum_ten_characters)
        // Replaces the forgotten-password click from login mode with an empty handler, so the
        // sign-up hint is not clickable.
        ViewClickBinder.bind(passwordSubTest) { }
        loginRegisterTitle.text = getString(R.string.sign_up_label)
        emailEditText.hint = getString(R.string.sign_up_email_hint)
        passwordEditText.hint = getString(R.string.sign_up_password_hint)
        emailEditText.error = null
        passwordEditText.error = null
        logInButton.visibility = View.VISIBLE
        signInButton.text = getString(R.string.register_signup)
        // In sign-up mode the main button submits a registration.
        signInButton.setOnClickListener(this::onLoginClicked)

        lazyStore.configure(this, ActionBarConfig.signUp())
    }

    fun showProgress() {
        progressBarContainer.visibility = View.VISIBLE
    }

    private fun showToast(messageResId: Int) {
        mToastHelper.makeToast(
            this,
            getString(messageResId),
            true,
            true
        ).show()
    }

    /**
     * The outer class is abstract, so only a concrete subclass such as this one can be
     * instantiated.
     */
    @AndroidEntryPoint(RegisterUserActivity::class)
    class EntryPoint : Hilt_RegisterUserActivity_EntryPoint()

    companion object {

        /**
         * Shared by both fields: losing focus hides the soft keyboard for the view's window, and
         * gaining focus asks for it to be shown.
         */
        fun handleFocusKeyboard(view: View, hasFocus: Boolean) {
            if (!hasFocus) view.context.getSystemService(Context.INPUT_METHOD_SERVICE).let {

                (it as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
            }
            else view.context.getSystemService(Context.INPUT_METHOD_SERVICE).let {

                (it as InputMethodManager).showSoftInput(view, 0)
            }
        }
    }
}
