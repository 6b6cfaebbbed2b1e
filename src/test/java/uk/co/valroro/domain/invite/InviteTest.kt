/*
 * Checks that the invitation screen shows the member's invite link and copies it to the clipboard.
 * InviteFragment.EntryPoint is hosted in a MagicLinkEmailActivity after sign-in against
 * StubServer. The test waits for the link field to fill and compares it with a link built from the
 * server's address. It then taps copy and reads the system ClipboardManager. tearDown closes
 * screens and stops the server.
 */
package uk.co.valroro.domain.invite

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import testing.closeScreens
import testing.closedAtEnd
import testing.signIn
import testing.waitFor
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class InviteTest {
    /**
     * Set in setUp for each test; tearDown stops it.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
    }

    @Test
    fun theMembersInvitationLinkShowsAndIsCopied() {
        // a home screen hosts the invitation, as the home shell's menu opens it
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        val invite = InviteFragment.EntryPoint()
        // commitNow attaches the fragment synchronously, so requireView below already has its
        // view.
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, invite).commitNow()

        // The link arrives asynchronously, so this waits until the field holds non-empty text.
        val link = waitFor { invite.requireView().findViewById<EditText>(R.id.et_invite_link).text?.toString()?.takeIf { it.isNotEmpty() } }!!
        // The expected value starts from server.url(), so it follows whatever address the stub
        // server was started on.
        assertEquals(server.url() + "invite/ada", link)
        invite.requireView().findViewById<View>(R.id.invite_copy_button).performClick()
        val clipboard = home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A missing clip yields null through the safe calls, so the assertion fails instead of
        // throwing.
        assertEquals(link, clipboard.primaryClip?.getItemAt(0)?.text?.toString())
    }
}
