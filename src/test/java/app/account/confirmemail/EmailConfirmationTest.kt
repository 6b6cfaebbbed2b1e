/*
 * Exercises the e-mail confirmation dialog and the account kept on the device against a StubServer
 * that is seeded again before each test. setUp starts the server, signs a member in through the
 * account repository that Hilt provides, and fetches the account, blocking on both so every test
 * begins with that account in place. resend hosts the dialog in a MagicLinkEmailActivity, checks
 * that its description names the member's address and clicks the resend link. The first two tests
 * then wait for the success or generic error text anywhere in the window. The third edits the
 * server's user record and reads the account back through a new SharedPrefAccountStore.
 */
package app.account.confirmemail

import testing.closeScreens
import testing.closedAtEnd
import testing.waitUntil
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dagger.hilt.EntryPoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import app.account2.AccountMapper
import app.account2.SharedPrefAccountStore
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.domain.account.OnBoardingEditAccountView
import uk.co.valroro.lippert.R

/** J08: the dialog that asks a member to confirm the e-mail address sends the e-mail again. */
@RunWith(RobolectricTestRunner::class)
class EmailConfirmationTest {
    /**
     * Replaced in every setUp from the SEED state, so edits that one test makes through
     * server.state() do not reach the next test.
     */
    private lateinit var server: StubServer
    /**
     * A getter, so each use reads the application Robolectric holds at that moment rather than one
     * captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        val accounts = EntryPoints.get(app, OnBoardingEditAccountView.Dependencies::class.java).accountRepository
        accounts.login("ada@example.org", "lovelace1815").blockingFirst()
        accounts.fetchAccount().blockingGet()
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
    }


    /**
     * Collects, depth first and in child order, the text of every TextView under view, so buttons
     * and other TextView subclasses count too; a ViewGroup contributes its children's texts and
     * any other view contributes nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun resend(): Pair<MagicLinkEmailActivity, View> {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show the dialog below.
        val host = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        val dialog = EmailConfirmationFragment.ViewCacheFragment()
        dialog.show(host.supportFragmentManager, null)
        // show() only schedules the fragment transaction, so the dialog has no view until it runs;
        // without this wait requireView would throw.
        waitUntil { dialog.view != null }
        val view = dialog.requireView()
        // Precondition for both click tests: the dialog already names the address that setUp
        // signed in with.
        assertTrue(view.findViewById<TextView>(R.id.email_sent_desc).text.contains("ada@example.org"))
        // The click only starts the request; each test waits for the outcome itself.
        view.findViewById<View>(R.id.email_resend_link).performClick()
        return host to view
    }

    @Test
    fun theConfirmationEMailIsSentAgainToTheMembersAddress() {
        val (host, view) = resend()
        val sent = app.getString(R.string.email_confirmation_email_sent)
        // Searches the whole decor view, not only the dialog's view, so the message is found
        // wherever in the window it is shown.
        waitUntil { texts(host.window.decorView).contains(sent) }
        // Comparing the whole JSON array checks that exactly one confirmation was recorded, and
        // for this address only.
        assertEquals("""["ada@example.org"]""", server.state().getAsJsonArray("sentConfirmations").toString())
        // After a successful send the resend link is still visible, so the member can ask again.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.email_resend_link).visibility)
        assertTrue(texts(host.window.decorView).contains(sent))
    }

    @Test
    fun aFailedRequestShowsTheGenericErrorAndOffersTheLinkAgain() {
        // setUp has already signed in, so stopping the server here makes only the resend request
        // fail.
        server.stop()
        val (host, view) = resend()
        val error = app.getString(R.string.error_generic)
        waitUntil { texts(host.window.decorView).contains(error) }
        assertTrue(texts(host.window.decorView).contains(error))
        // On failure the link likewise stays visible for another try.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.email_resend_link).visibility)
    }

    @Test
    fun anUnconfirmedAddressStaysUnconfirmedInTheAccountKeptOnTheDevice() {
        // Clears the confirmed flag on the first seeded user before the account is fetched again.
        server.state().getAsJsonArray("users")[0].asJsonObject.addProperty("emailConfirmed", false)
        EntryPoints.get(app, OnBoardingEditAccountView.Dependencies::class.java).accountRepository.fetchAccount().blockingGet()
        // the account as the device keeps it, read back as after a restart
        val kept = SharedPrefAccountStore(app, AccountMapper())
        // The comparison is with false rather than a plain truth test: while nothing is stored,
        // read() gives null, null?.emailConfirmed is null, and the wait goes on.
        waitUntil { kept.read().blockingGet()?.emailConfirmed == false }
        assertEquals(false, kept.read().blockingGet()?.emailConfirmed)
    }
}
