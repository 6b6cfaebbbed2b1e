/*
 * Covers the first steps of onboarding: "Get started" on the welcome screen opens
 * TermsPolicyActivity, and agreeing there reports the legal document versions to the StubServer
 * and then opens registration. The second test builds its own LegalDto and signs in through the
 * activity's repository before tapping agree, so that a current account exists.
 */
package uk.co.valroro.domain.welcome

import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer
import uk.co.valroro.disciple.core.service.config.dto.LegalDocumentDto
import uk.co.valroro.disciple.core.service.config.dto.LegalDto
import uk.co.valroro.lippert.R
import testing.closeScreens
import testing.closedAtEnd

@RunWith(RobolectricTestRunner::class)
class WelcomeAndTermsTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
    }

    @Test
    fun getStartedLeadsToTheLegalDocumentsThatTheAppSets() {
        val activity = Robolectric.buildActivity(WelcomeImageActivity.EntryPoint::class.java).setup().closedAtEnd().get()
        activity.findViewById<View>(R.id.getstarted).performClick()
        assertEquals(TermsPolicyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun agreeingReportsTheVersionsShownAndMovesOnToSignIn() {
        // These numbers are checked later in the body the server stored: privacy policy version 3
        // and terms version 7.
        val legal = LegalDto(privacyPolicy = LegalDocumentDto(url = "https://example.org/pp", version = 3),
            termsConditions = LegalDocumentDto(url = "https://example.org/tc", version = 7))
        val intent = Intent(RuntimeEnvironment.getApplication(), TermsPolicyActivity::class.java)
            .putExtras(TermsPolicyActivity.buildArgs(TermsPolicyActivity.LegalType.both, legal, true, true))
        val activity = Robolectric.buildActivity(TermsPolicyActivity::class.java, intent).setup().closedAtEnd().get()
        // Both calls block, so the account is loaded before agree is tapped.
        activity.accountRepository.login("ada@example.org", "lovelace1815").blockingFirst()
        activity.accountRepository.fetchAccount().blockingGet()

        activity.findViewById<View>(R.id.agree_button).performClick()
        val user = server.state().getAsJsonArray("users")[0].asJsonObject
        var next: Intent? = null
        // Polls up to 100 times, 20 ms apart (about two seconds), and idles the main looper each
        // time so that posted work runs; continue skips the break until an activity has been
        // started.
        for (i in 0 until 100) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
            next = shadowOf(activity).nextStartedActivity ?: continue
            break
        }
        assertEquals("""{"documentId":3,"version":7}""", user.get("legalAgreement").toString())
        assertEquals(REGISTER_SCREEN, next!!.component!!.className)
    }

    private companion object {
        /**
         * The nested class's binary name uses $, escaped here, because it is compared with
         * ComponentName.className as a string.
         */
        const val REGISTER_SCREEN = "uk.co.valroro.domain.register.RegisterUserActivity\$EntryPoint"
    }
}
