/*
 * Tests registration and the password log-in on the register screen under Robolectric against a
 * seeded stub backend. openRegisterScreen reaches the screen through the same navigation call the
 * welcome screen makes, and fill types an address and a password and taps the screen's submit
 * button. Each test then checks the activity that was started, the latest toast, whether
 * LoginDataVault holds a session, and the users the server has stored.
 */
package uk.co.valroro.domain.register

import testing.closeScreens
import testing.closedAtEnd
import testing.waitFor
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.platform.NavigationHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import session.LoginDataVault
import stubserver.StubServer
import uk.co.valroro.feature.paywall.ui.PaywallActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class RegisterUserTest {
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


    /** The register screen as the welcome screen opens it when the community signs in by password. */
    private fun openRegisterScreen(): RegisterUserActivity {
        // Under Robolectric a started activity is only recorded, so the welcome activity here
        // exists just to make the navigation call and supply the intent.
        val welcome = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().closedAtEnd().get()
        NavigationHandler.from(welcome).showLogin(false)
        // nextStartedActivity hands back the intent showLogin recorded, so the register screen is
        // built with the same extras the app would pass.
        val intent = shadowOf(welcome).nextStartedActivity
        return Robolectric.buildActivity(RegisterUserActivity.EntryPoint::class.java, intent).setup().closedAtEnd().get()
    }

    /**
     * The same submit button serves both modes, so fill is reused after the screen is switched to
     * log-in.
     */
    private fun RegisterUserActivity.fill(email: String, password: String) {
        findViewById<EditText>(R.id.reg_email).setText(email)
        findViewById<EditText>(R.id.reg_password).setText(password)
        findViewById<View>(R.id.sign_up_p_sign_up_button).performClick()
    }

    @Test
    fun aNewMemberSignsUpIsSignedInAndMeetsThePaywall() {
        val screen = openRegisterScreen()
        screen.fill("grace@example.org", "hopper1906cobol")

        // Each nextStartedActivity call removes one recorded intent; waitFor keeps asking until
        // the paywall's intent comes up.
        val paywall = waitFor { shadowOf(screen).nextStartedActivity?.takeIf { it.component?.className == PaywallActivity.EntryPoint::class.java.name } }
        assertNotNull(paywall)
        // A saved login shows the new member was signed in straight after registering.
        assertNotNull(LoginDataVault(screen.application).load())
        val users = server.state().getAsJsonArray("users").map { it.asJsonObject.get("email").asString }
        assertEquals(true, "grace@example.org" in users)
    }

    @Test
    fun aTakenAddressIsToldAndAWrongPasswordSignsNobodyIn() {
        val screen = openRegisterScreen()
        // The address belongs to a seeded member, so sign-up must be refused.
        screen.fill("ada@example.org", "notlovelace99")
        assertEquals(screen.getString(R.string.email_already_taken), waitFor { ShadowToast.getTextOfLatestToast() })

        // The log-in button switches the same screen to log-in mode, which the title check
        // confirms.
        screen.findViewById<View>(R.id.sign_up_p_log_in_button).performClick()
        assertEquals(screen.getString(R.string.sign_up_p_log_in), screen.findViewById<TextView>(R.id.login_register_title).text.toString())
        screen.fill("ada@example.org", "notlovelace99")
        // The taken-address toast stays the latest one until a new toast shows, so the takeIf
        // makes the wait end only on the new message.
        assertEquals(screen.getString(R.string.login_email_failed), waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it != screen.getString(R.string.email_already_taken) } })
        // No stored login means the wrong password signed nobody in.
        assertNull(LoginDataVault(screen.application).load())
    }
}
