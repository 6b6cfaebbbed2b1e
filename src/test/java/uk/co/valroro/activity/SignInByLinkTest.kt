/*
 * Drives the sign-in and password-reset screens through Robolectric against a StubServer that is
 * freshly seeded for each test. Each test builds its activities with closedAtEnd, clicks through
 * them, and then polls with waitFor until the asynchronous result appears. The result is judged by
 * three things: what LoginDataVault loads, the error texts the screens show, and the
 * magicLinkCodes and passwordResets entries in the server state. tearDown closes the screens first
 * and only then stops the server.
 */
package uk.co.valroro.activity

import testing.closeScreens
import testing.closedAtEnd
import testing.waitFor
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.LoginDataVault
import stubserver.StubServer
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class SignInByLinkTest {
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
    fun theEmailedCodeSignsTheMemberIn() {
        val emailScreen = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        emailScreen.findViewById<EditText>(R.id.et_input).setText("ada@example.org")
        emailScreen.findViewById<View>(R.id.btn_next).performClick()
        // The email screen hands over to the code screen by starting it. The started Intent is
        // polled for and then reused below, so the code screen gets the same extras.
        val codeScreenIntent: Intent = waitFor { shadowOf(emailScreen).nextStartedActivity }!!
        assertEquals(MagicLinkCodeActivity::class.java.name, codeScreenIntent.component!!.className)

        // The code is read from the server's recorded magicLinkCodes for the typed address, so the
        // test enters exactly what the server issued.
        val code = server.state().getAsJsonObject("magicLinkCodes").get("ada@example.org").asString
        val codeScreen = Robolectric.buildActivity(MagicLinkCodeActivity::class.java, codeScreenIntent).setup().closedAtEnd().get()
        codeScreen.findViewById<EditText>(R.id.et_code).setText(code)
        codeScreen.findViewById<View>(R.id.btn_next).performClick()

        // Sign-in counts as done once LoginDataVault loads non-null data for the application.
        // waitFor polls because that data is saved asynchronously.
        assertNotNull(waitFor { LoginDataVault(codeScreen.application).load() })
        // waitFor treats null as not yet, so takeIf turns false into null and the poll continues
        // until the screen is finishing.
        waitFor { codeScreen.isFinishing.takeIf { it } }
        assertEquals(true, codeScreen.isFinishing)
    }

    @Test
    fun aWrongCodeIsRefusedAndTheScreenSaysSo() {
        // Builds the code screen directly from the arguments that
        // MagicLinkCodeActivity.createArguments gives for the address, skipping the email screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), MagicLinkCodeActivity::class.java)
            .putExtras(MagicLinkCodeActivity.createArguments("ada@example.org"))
        val codeScreen = Robolectric.buildActivity(MagicLinkCodeActivity::class.java, intent).setup().closedAtEnd().get()
        codeScreen.findViewById<EditText>(R.id.et_code).setText("000000")
        codeScreen.findViewById<View>(R.id.btn_next).performClick()

        // The error is found by searching the whole window for a view with that text. An empty
        // result becomes null, so waitFor keeps polling.
        val shown = waitFor {
            ArrayList<View>().also { codeScreen.window.decorView.findViewsWithText(it, "Something went wrong", View.FIND_VIEWS_WITH_TEXT) }
                .takeIf { it.isNotEmpty() }
        }
        assertNotNull(shown)
        // A refused code must leave nothing saved in LoginDataVault.
        assertNull(LoginDataVault(codeScreen.application).load())
    }

    @Test
    fun malformedAddressesAreCaughtBeforeAnyCall() {
        val emailScreen = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        emailScreen.findViewById<EditText>(R.id.et_input).setText("ada@")
        emailScreen.findViewById<View>(R.id.btn_next).performClick()
        val resetScreen = Robolectric.buildActivity(PasswordresetActivity::class.java).setup().closedAtEnd().get()
        resetScreen.findViewById<EditText>(R.id.email).setText("not-an-address")
        resetScreen.findViewById<View>(R.id.btn_reset_password).performClick()
        // The block always returns null and the result is unused. The call only lets time pass, so
        // that any call the screens might make would show in the server state checked below.
        waitFor<Unit> { null }

        assertEquals("Please enter a valid e-mail address.", emailScreen.findViewById<TextInputLayout>(R.id.et_email_layout).error)
        assertEquals("Please enter a valid e-mail address.", resetScreen.findViewById<TextInputLayout>(R.id.email_layout).error)
        assertNull(shadowOf(emailScreen).nextStartedActivity)
        // Neither entry exists in the server state, so neither screen reached the server.
        assertNull(server.state().get("magicLinkCodes"))
        assertNull(server.state().get("passwordResets"))
    }

    @Test
    fun aPasswordResetIsAskedForTheAddressTyped() {
        val screen = Robolectric.buildActivity(PasswordresetActivity::class.java).setup().closedAtEnd().get()
        screen.findViewById<EditText>(R.id.email).setText("ada@example.org")
        screen.findViewById<View>(R.id.btn_reset_password).performClick()
        // Polls until the server holds a passwordResets array. Its exact content is checked next.
        waitFor { server.state().getAsJsonArray("passwordResets") }
        assertEquals("[\"ada@example.org\"]", server.state().getAsJsonArray("passwordResets").toString())
    }
}
