/*
 * Shows a welcome image with a Get Started button that leads into onboarding. When offline, a tap
 * shows the error view. Otherwise, with no onboarding URL configured it opens login directly, and
 * with one it opens TermsPolicyActivity for both documents in startup mode, so agreement there
 * continues to login. Subclasses can change the image by overriding imageBackgroundRes, and
 * EntryPoint is the concrete Hilt-injected screen.
 */
package uk.co.valroro.domain.welcome

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import app.network.DeviceHelper
import app.platform.NavigationHandler
import app.startup.BaseActivity2
import dagger.hilt.android.AndroidEntryPoint
import errors.CommentErrorView
import javax.inject.Inject
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.lippert.R

abstract class WelcomeImageActivity : BaseActivity2() {

    @Inject
    lateinit var appRepository: AppRepository

    @Inject
    lateinit var navigationHandler: NavigationHandler

    @Inject
    lateinit var network: DeviceHelper

    /**
     * Read in onCreate, so an override takes effect when the screen is built.
     */
    @DrawableRes open val imageBackgroundRes = R.drawable.ref_welcome_signin_signup_image_background

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome_image)
        findViewById<TextView>(R.id.getstarted).setOnClickListener { handleGetStartedClick() }
        findViewById<ImageView>(R.id.welcome_image).setImageDrawable(ContextCompat.getDrawable(this, imageBackgroundRes))

    }

    private fun handleGetStartedClick() {
        if (!network.isOnline) {
            CommentErrorView(this).show()
            return
        }
        var appRegistrationConfig = appRepository.appRegistration()
        var legalDto = appRegistrationConfig.legal()
        // isNullOrEmpty covers a null legal config, a null onboarding entry, and a null or empty
        // url alike.
        if (legalDto?.onboarding?.url.isNullOrEmpty()) {
            navigationHandler.showLogin(appRegistrationConfig.loginUsingMagicLinks())
        } else
            navigationHandler.openLegalDocument(TermsPolicyActivity.LegalType.both, legalDto, true)
    }

    /**
     * A concrete subclass for Hilt to inject, since WelcomeImageActivity itself is abstract.
     */
    @AndroidEntryPoint(WelcomeImageActivity::class)
    class EntryPoint : Hilt_WelcomeImageActivity_EntryPoint()

}
