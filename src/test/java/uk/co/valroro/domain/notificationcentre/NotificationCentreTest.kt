/*
 * Checks that the notification centre lists the member's activities from the backend and marks
 * which ones are unread. NotificationCentreFragment is hosted in MagicLinkEmailActivity after
 * sign-in against StubServer. The test reads every laid-out row's texts, dot and unread text. It
 * checks which two activities show and that only the unseen one shows its unread markers. setUp
 * only starts the server; the test signs in itself.
 */
package uk.co.valroro.domain.notificationcentre

import testing.closeScreens
import testing.closedAtEnd
import testing.signIn
import testing.waitFor
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class NotificationCentreTest {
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
    fun theMembersActivitiesAreListedFromTheBackend() {
        signIn("ada@example.org", "lovelace1815")
        // a home screen hosts the centre, as the home shell's notifications tab does (following an
        // activity's deep link needs the home shell's navigation, which comes with MainActivity)
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        val centre = NotificationCentreFragment()
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, centre).commitNow()

        // Waits until at least two rows are laid out; list is null if they never appear, which
        // assertNotNull reports.
        val list = waitFor { centre.view?.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { it.childCount >= 2 } }
        assertNotNull(list)
        val rows = (0 until list!!.childCount).map { list.getChildAt(it) }
        // Each row has two text views, but only the visible ones are kept, so each row gives
        // whichever text it shows. Comparing as sets ignores the row order.
        val shown = rows.flatMap { row -> listOf(R.id.text, R.id.text_unread).map { row.findViewById<TextView>(it) } }
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        assertEquals(setOf("New Member replied to your post", "A live stream starts soon"), shown.toSet())
        // the unseen activity shows the unread dot and the unread text, the seen one neither
        val unread = rows.associate { row ->
            row.findViewById<TextView>(R.id.text).text.toString() to listOf(R.id.dot, R.id.text_unread).all { row.findViewById<View>(it).visibility == View.VISIBLE }
        }
        assertEquals(mapOf("New Member replied to your post" to true, "A live stream starts soon" to false), unread)
    }
}
