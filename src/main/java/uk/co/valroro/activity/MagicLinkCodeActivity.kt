/*
 * Lets the user enter or receive a sign-in code, exchanges it for a login, then loads startup data
 * before leaving. The code is either typed into etCode or taken from the data of an incoming
 * intent, which pre-fills the field. The email shown in the subtitle comes from the extras that
 * createArguments builds. Tapping next runs submitCode. Its success calls loadStartupAfterSignIn,
 * whose success hands off to onBoardingNavigation and finishes this activity. Both steps share
 * setLoading and the same generic error message.
 */
package uk.co.valroro.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import either.getOrThrow
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import onboarding.createAppNavigation
import platform.AuthBackground
import errors.CommentErrorView
import uk.co.valroro.activity.HomeActivity as AccountStoreProxy
import dagger.hilt.android.AndroidEntryPoint
import uk.co.valroro.feature.onboarding.ui.AppOnBoardingNavigation
import uk.co.valroro.lippert.R

@AndroidEntryPoint(AccountStoreProxy::class)
class MagicLinkCodeActivity : Hilt_MagicLinkCodeActivity() {

    /**
     * Holds an empty string when the launching intent has no "magic_link_email" extra. It is only
     * used to fill the subtitle.
     */
    private lateinit var email: String
    private lateinit var btnNext: View
    private lateinit var etCode: TextView
    private lateinit var imageBackground: ImageView
    private lateinit var imageBackgroundOverlay: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var subtitle: TextView
    private lateinit var snackbars: CommentErrorView

    private val onBoardingNavigation: AppOnBoardingNavigation = createAppNavigation()

    companion object MagicLinkArgs {
        fun createArguments(email: String): Bundle {
            return Bundle().apply {
                // This key must match the one read in onCreate, or email falls back to an empty
                // string.
                putString("magic_link_email", email)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        email = intent.extras?.getString("magic_link_email", "") ?: ""

        setContentView(R.layout.fragment_magic_link_code)

        btnNext = findViewById(R.id.btn_next)
        etCode = findViewById(R.id.et_code)
        imageBackground = findViewById(R.id.image_background)
        imageBackgroundOverlay = findViewById(R.id.image_background_overlay)
        progressBar = findViewById(R.id.progressBar)
        subtitle = findViewById(R.id.subtitle)

        snackbars = CommentErrorView(this)

        // Runs after etCode is bound, because setCode writes to it. A code from the launching link
        // pre-fills the field but is not submitted automatically.
        readCodeFromIntent(intent)

        btnNext.setOnClickListener { submitCode() }

        AuthBackground.loadBackground(
            this,
            R.drawable.ref_welcome_signin_background,
            R.color.ref_welcome_signin_overlay_color,
            R.integer.ref_welcome_signin_overlay_color_opacity_percent,
            imageBackground,
            imageBackgroundOverlay
        )

        subtitle.text = resources.getString(R.string.magic_link_code_subtitle, email)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent delivered to this running instance updates the field the same way. email is
        // not re-read, so the subtitle keeps the first address.
        readCodeFromIntent(intent)
    }

    // The code is the part of the link after the first '#'.
    private fun readCodeFromIntent(intent: Intent?) {
        intent ?: return
        // With no data or no '#', the field keeps its current text. Everything after the first '#'
        // is kept, so "abc#12#3" yields "12#3", and a trailing '#' yields an empty code.
        val uri = intent.data ?: return
        val code = uri.toString()
        if (!code.contains("#")) return
        setCode(code.substring(code.indexOf("#") + 1))
    }

    private fun setCode(code: String) {
        etCode.text = code
    }

    /**
     * No-op, so this screen never shows the banner.
     */
    override fun showLiveStreamBanner(displayed: Boolean, streamId: String, recaptureCaseId: String?) = Unit

    private fun submitCode() {
        val code = etCode.text.toString()
        // An empty field does nothing: no loader and no error are shown.
        if (code.isEmpty()) return

        setLoading(true)

        val repoObservable = accountRepository.loginWithMagicLink(code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.getOrThrow() }

        repoObservable.subscribeBy(
            onNext = {
                loadStartupAfterSignIn()
            },
            onError = {
                snackbars.show(getString(R.string.error_generic))
                setLoading(false)
            }
        ).addTo(resumeDisposables)
    }

    /**
     * The startup value itself is unused, and only its success gates navigation. finish runs
     * inside the navigation callback, so this activity closes only once navigation completes.
     */
    private fun loadStartupAfterSignIn() {
        val repoObservable = startupRepository.getStartup()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.getOrThrow() }

        repoObservable.subscribeBy(
            onNext = {
                onBoardingNavigation.navigateOnComplete { finish() }
            },
            onError = {
                snackbars.show(getString(R.string.error_generic))
                setLoading(false)
            }
        ).addTo(resumeDisposables)
    }

    /**
     * Swaps the button and spinner so only one is visible, which blocks a second submit while a
     * request is running.
     */
    private fun setLoading(isLoading: Boolean) {
        btnNext.visibility = if (isLoading) View.GONE else View.VISIBLE
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }
}
