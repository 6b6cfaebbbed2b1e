/*
 * Exercises the launcher, StartupActivity.EntryPoint, in three cases: a visitor, a signed-in
 * member without a plan, and a server configuration that raises the minimum supported version.
 * Screens the launcher starts for a result are answered by hand. The test captures the started
 * Intent, builds that activity or makes up its result, and feeds the result back with
 * receiveResult, which is what lets the launcher take its next step. Each test gets a freshly
 * seeded StubServer, whose configuration decides the welcome clip, the sign-in path and the
 * version check.
 */
package uk.co.valroro.activity

import testing.closeScreens
import testing.closedAtEnd
import testing.signIn
import testing.waitUntil
import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import uk.co.valroro.domain.register.RegisterUserActivity
import uk.co.valroro.domain.welcome.TermsPolicyActivity
import uk.co.valroro.feature.onboarding.ui.WelcomeVideoActivity
import uk.co.valroro.feature.paywall.ui.PaywallActivity
import uk.co.valroro.lippert.R

/** The app's start: the launcher shows its splash, then moves on as the stand-in server answers. */
@RunWith(RobolectricTestRunner::class)
class StartupLauncherTest {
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
    fun theSplashLeadsAVisitorThroughTheWelcomeVideoAndTheLegalDocumentsToSigningIn() {
        val visitor = Robolectric.buildActivity(StartupActivity.EntryPoint::class.java).setup().closedAtEnd().get()
        // the splash is up at once; its text follows the start's progress
        assertTrue(visitor.findViewById<TextView>(R.id.loading_text_view).isShown)
        // the shipped configuration's welcome clip plays, and continue hands the start on
        var video: Intent? = null
        // The clip is started for a result, so it is read from nextStartedActivityForResult. The
        // Intent is kept so the result can be paired with this request.
        waitUntil { video = shadowOf(visitor).nextStartedActivityForResult?.intent; video != null }
        val clip = Robolectric.buildActivity(WelcomeVideoActivity.EntryPoint::class.java, video).setup().closedAtEnd().get()
        assertEquals("android.resource://uk.co.valroro.lippert/raw/welcome_video", clip.initialUrl)
        // The continue button's id comes from resources.R, not from the app's R imported above.
        clip.findViewById<View>(resources.R.id.btn_continue).performClick()
        // Robolectric does not route the clip's result back by itself, so it is passed to the
        // launcher by hand, using the clip's own result code.
        shadowOf(visitor).receiveResult(video, shadowOf(clip).resultCode, null)

        // the legal documents to agree to, then signing in (by password, as the configuration says)
        val legal = shadowOf(visitor).nextStartedActivity
        assertEquals(TermsPolicyActivity::class.java.name, legal.component?.className)
        val documents = Robolectric.buildActivity(TermsPolicyActivity::class.java, legal).setup().closedAtEnd().get()
        // The agreement screen's web view must have loaded the bundled legal page from the raw
        // resources.
        assertEquals("file:///android_res/raw/legal_onboarding.html", shadowOf(documents.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        documents.findViewById<View>(R.id.agree_button).performClick()
        assertEquals(RegisterUserActivity.EntryPoint::class.java.name, shadowOf(documents).nextStartedActivity.component?.className)
    }

    @Test
    fun aMemberWithoutAPlanIsSentToThePaywallAndMovesOnOnceBought() {
        // The member signs in before the launcher is built, so the launcher starts in the
        // signed-in state.
        signIn("ada@example.org", "lovelace1815")
        val member = Robolectric.buildActivity(StartupActivity.EntryPoint::class.java).setup().closedAtEnd().get()
        var paywall: android.content.Intent? = null
        waitUntil { paywall = shadowOf(member).nextStartedActivityForResult?.intent; paywall != null }
        assertEquals(PaywallActivity.EntryPoint::class.java.name, paywall?.component?.className)
        // The launcher waits for the paywall's answer rather than finishing.
        assertTrue(!member.isFinishing)

        // the paywall comes back with a purchase: the start moves on to the home shell
        val bought = Intent().putExtra("PURCHASE_TOKEN", "token-4")
        shadowOf(member).receiveResult(paywall, Activity.RESULT_OK, bought)
        waitUntil { member.isFinishing }
        // MainActivity's nested EntryPoint is named by its binary class name, with the $
        // separator, rather than by a class reference.
        assertEquals("uk.co.valroro.activity.MainActivity\$EntryPoint", shadowOf(member).nextStartedActivity.component?.className)
    }

    @Test
    fun anAppBelowTheSupportedVersionIsStoppedByTheUpgradeDialog() {
        // Changes the configuration in the server state before the launcher is built, so the first
        // configuration it loads already carries the new minimum.
        server.state().getAsJsonObject("configuration").addProperty("minSupportedVersion", "9.0")
        val visitor = Robolectric.buildActivity(StartupActivity.EntryPoint::class.java).setup().closedAtEnd().get()
        // The upgrade dialog is the launcher's single fragment. No screen is started and the
        // launcher stays open, so the dialog holds the start.
        waitUntil { visitor.supportFragmentManager.fragments.isNotEmpty() }
        assertEquals(1, visitor.supportFragmentManager.fragments.size)
        assertEquals(null, shadowOf(visitor).nextStartedActivity)
        assertTrue(!visitor.isFinishing)
    }
}
