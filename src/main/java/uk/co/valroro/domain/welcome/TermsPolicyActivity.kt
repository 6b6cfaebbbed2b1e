/*
 * Shows one legal document (terms, privacy policy or the combined onboarding page) in a WebView,
 * picked by LegalType from a LegalDto that arrives in the launching Intent's extras under the keys
 * buildArgs writes. The bottom button either goes back or records agreement. To record agreement,
 * submitAgreement checks connectivity and reports the versions for the chosen type through
 * accountRepository, reportAgreement sets legalUpdated, and loadUser refetches the account before
 * finishOrLogin leaves the screen. finishOrLogin opens login during startup and otherwise
 * finishes. Mailto links inside the page are handed to an email app by the nested WebViewClient.
 */
package uk.co.valroro.domain.welcome

import android.app.Activity
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import app.network.DeviceHelper
import app.platform.NavigationHandler
import errors.CommentErrorView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import javax.inject.Inject
import either.getOrThrow
import uk.co.valroro.disciple.core.service.config.dto.LegalDto
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.text.DTextView
import app.paywall.ViewIds
import uk.co.valroro.activity.HomeActivity as BaseWelcomeActivity

/**
 * Terms and privacy policy web view.
 */
@AndroidEntryPoint(BaseWelcomeActivity::class)
class TermsPolicyActivity : Hilt_TermsPolicyActivity() {

    /**
     * When true, finishOrLogin opens login instead of finishing, and back behaves normally.
     */
    private var startup = false
    /**
     * Set by reportAgreement's onNext and cleared by loadUser's onSuccess, so an account fetch
     * only ends the screen after a report has gone through.
     */
    private var legalUpdated = false
    /**
     * When false, the bottom button reads "go back" and just leaves, and back is never redirected
     * to the home screen.
     */
    private var showAgreeButton = true

    @Inject
    lateinit var network: DeviceHelper

    private var url: String? = null
    private var legal: LegalDto? = null
    private var legalType = TermsPolicyActivity.LegalType.both

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome_onboardingweb)

        // Requires extras; buildArgs supplies every key read here.
        startup = intent.extras!!.getBoolean(STARTUP, false)
        showAgreeButton = intent.extras!!.getBoolean(SHOWAGREEBUTTON, true)
        // The non-nullable cast needs a LegalDto under AGREED_LEGAL and throws if the stored value
        // is null.
        legal = intent.extras!!.getSerializable(AGREED_LEGAL) as LegalDto
        legalType = intent.extras!!.getSerializable(LEGAL_TYPE) as LegalType

        // For example, LegalType.pp with a privacyPolicy that has no url leaves url null, which
        // leads to the toast below.
        url = when (legalType) {
            TermsPolicyActivity.LegalType.tc -> legal?.termsConditions?.url
            TermsPolicyActivity.LegalType.pp -> legal?.privacyPolicy?.url
            TermsPolicyActivity.LegalType.both -> legal?.onboarding?.url
        }

        findViewById<View>(ViewIds.header_text).visibility = View.GONE

        // The same button view is reused for both modes; only its label and click action differ.
        if (!showAgreeButton) {
            findViewById<DTextView>(ViewIds.agree_button).text = getString(R.string.go_back)
            findViewById<DTextView>(ViewIds.agree_button).setOnClickListener { onBackPressed() }
        } else {
            findViewById<DTextView>(ViewIds.agree_button).text = getString(R.string.i_agree)
            findViewById<DTextView>(ViewIds.agree_button).setOnClickListener { submitAgreement() }
        }

        val bgcolor = ContextCompat.getColor(this, R.color.ref_tc_pp_background)
        findViewById<View>(ViewIds.web_view).setBackgroundColor(bgcolor)
        findViewById<View>(ViewIds.web_container).setBackgroundColor(bgcolor)
        // Replacing the client routes every link click through MailtoWebViewClient.
        findViewById<WebView>(ViewIds.web_view).webViewClient = MailtoWebViewClient(this)

        findViewById<WebView>(ViewIds.web_view).settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        findViewById<WebView>(ViewIds.web_view).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val currentUrl = url
        // With no url the WebView stays empty, but the button stays active.
        if (currentUrl != null) {
            findViewById<WebView>(ViewIds.web_view).loadUrl(currentUrl)
        } else {
            Toast.makeText(this, R.string.terms_and_conditions_url_missing, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * When offline, the error view is shown and nothing is reported. tc sends only the terms
     * version (codeStyle), pp only the privacy version (TAndC), and both sends both, with null for
     * any document not covered. With no current account nothing is reported and the screen leaves
     * directly.
     */
    private fun submitAgreement() {
        if (!network.isOnline) {
            CommentErrorView(this).show()
            return
        }
        val codeStyle = legal?.termsConditions?.version
        val TAndC = legal?.privacyPolicy?.version
        if (accountRepository.getCurrentAccount() != null) {
            when (legalType) {
                TermsPolicyActivity.LegalType.tc -> reportAgreement(null, codeStyle)
                TermsPolicyActivity.LegalType.pp -> reportAgreement(TAndC, null)
                TermsPolicyActivity.LegalType.both -> reportAgreement(TAndC, codeStyle)
            }
        } else {
            finishOrLogin()
        }
    }

    /**
     * During startup this opens login using the registration's magic-link setting without
     * finishing this activity; otherwise it just finishes.
     */
    private fun finishOrLogin() {
        if (startup)
            NavigationHandler.create(this)
                    .showLogin(appRepository.appRegistration().loginUsingMagicLinks())
        else
            finish()
    }

    /**
     * Results are moved to the main thread before navigating. A fetch error still leaves the
     * screen, so a failed refetch does not trap the user after reporting.
     */
    private fun loadUser() {
        accountRepository.fetchAccount().observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { throwable ->
                            Log.e(TAG, "loadUser()", throwable)
                            finishOrLogin()

                        },
                        onSuccess = {
                            // Only leave once the agreement has been reported
                            if (legalUpdated) finishOrLogin()
                            legalUpdated = false
                        }
                )
                .addTo(compositeDisposable)
    }

    /**
     * getOrThrow turns a failed Either into onError. onError only logs, so the user stays here and
     * can press the button again. Each emission sets legalUpdated and starts loadUser, which
     * handles the switch to the main thread.
     */
    private fun reportAgreement(newPrivacyPolicyVersion: Int?, newTermsConditionsVersion: Int?) {
        accountRepository.reportLegalDocuments(newPrivacyPolicyVersion, newTermsConditionsVersion).map { it.getOrThrow() }
                .subscribeBy(
                        onError = { ex ->
                            Log.e(TAG, "Unable to update Accounts Legal docs: " + newPrivacyPolicyVersion + "," + newTermsConditionsVersion, ex)
                        },
                        onNext = { legalDocumentUpdateParamDto ->
                            legalUpdated = true
                            loadUser()
                        }
                )
                .addTo(compositeDisposable)
    }

    /**
     * Sends the user to the launcher without finishing, so this screen stays in its task.
     */
    private fun goHome() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    /**
     * Outside startup with agreement required, back goes to the home screen, so the document
     * cannot be dismissed without agreeing.
     */
    override fun onBackPressed() {
        if (startup || !showAgreeButton)
            super.onBackPressed()
        else
            goHome()
    }

    /**
     * Banner requests are ignored on this screen.
     */
    override fun showLiveStreamBanner(displayed: Boolean, streamId: String, recaptureCaseId: String?) {}

    /**
     * Chooses both the document shown and the versions reported: tc uses termsConditions, pp uses
     * privacyPolicy, and both shows onboarding and reports both versions.
     */
    enum class LegalType {
        tc,
        pp,
        both
    }


    private class MailtoWebViewClient internal constructor(internal val context: Activity) : WebViewClient() {

        /**
         * ACTION_SENDTO with a bare "mailto:" URI limits matching apps to email handlers;
         * recipients go in EXTRA_EMAIL and the subject is empty.
         */
        private fun sendMailTo(to: Array<String>) {
            val sendEmailIntent = Intent(Intent.ACTION_SENDTO)
            sendEmailIntent.data = Uri.parse("mailto:")
            sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, to)
            sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            context.startActivity(sendEmailIntent)
        }

        /**
         * Returning true for mailto stops the WebView from navigating to it; all other URLs get
         * the default handling.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            return if (url.startsWith("mailto:")) {
                var message = MailTo.parse(url)
                // Assumes a single mailto address
                sendMailTo(arrayOf(message.to))
                true
            } else {
                super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    companion object {
        private const val TAG = "TermsPolicyActivity"
        private const val STARTUP = "STARTUP"
        private const val AGREED_LEGAL = "AGREED_LEGAL"
        private const val SHOWAGREEBUTTON = "SHOWAGREEBUTTON"
        private const val LEGAL_TYPE: String = "LEGAL_TYPE"
        private const val ALLOW_BACK_BUTTON = "ALLOW_BACK_BUTTON"

        /**
         * The keys written here must match those read in onCreate; dto must be non-null, or the
         * cast in onCreate throws.
         */
        fun buildArgs(legalType: TermsPolicyActivity.LegalType,
                      dto: LegalDto?,
                      isStartup: Boolean,
                      aShowAgreeButton: Boolean): Bundle {
            val args = Bundle()
            args.putBoolean(STARTUP, isStartup)
            args.putBoolean(SHOWAGREEBUTTON, aShowAgreeButton)
            args.putSerializable(AGREED_LEGAL, dto)
            args.putSerializable(LEGAL_TYPE, legalType)
            args.putSerializable(ALLOW_BACK_BUTTON, true)
            return args
        }
    }
}
