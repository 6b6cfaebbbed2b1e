/*
 * Opens the Events section for a signed-in member with a bought plan. It checks the list's order,
 * a friend's RSVP shown on the upcoming card, the member answering going, and the event's page.
 * Views are found by their texts, and each change on the screen or on the server is polled for.
 * The member's answer is checked against the rsvps map of the server's first event.
 */
package uk.co.valroro.domain.events

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import testing.buyPlan
import testing.closeScreens
import testing.openHomeShell
import testing.openMenuSection
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.lippert.R

/** The community's events, from the menu's Events section in the home shell. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-12")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    @Test
    fun theMemberAnswersAnUpcomingEventAndOpensItsPage() {
        val home = openHomeShell().get()
        home.openMenuSection("Events")

        // upcoming, then past (the listening party, further down); the upcoming gig counts who goes (a friend of Ada's)
        val list = waitFor { home.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { "Spring tour: London" in it.texts() } }!!
        val shown = list.texts()
        // The "Upcoming events" header comes before the event's title in the list's text order.
        assertTrue(shown.indexOf("Upcoming events") < shown.indexOf("Spring tour: London"))
        // Scrolling to the last item brings the "Past events" header into the laid-out rows, which
        // are the only rows that texts can read.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitUntil { "Past events" in list.texts() }
        // No text after the "Past events" header may be the upcoming event's title, so the event
        // appears only above it.
        assertTrue("Spring tour: London" !in list.texts().dropWhile { it != "Past events" })
        list.scrollToPosition(0)
        waitUntil { "Spring tour: London" in list.texts() }
        // The card is the laid-out row whose texts contain the title, found after scrolling back
        // to the top.
        val card = (0 until list.childCount).map { list.getChildAt(it) }.first { "Spring tour: London" in it.texts() }
        waitUntil { "New Member is going" in card.texts() }
        assertTrue("New Member is going" in card.texts())

        // Ada answers: going
        card.findViewById<View>(R.id.response_button).performClick()
        // The response button opens the RSVP choices, and "going" is then picked.
        card.findViewById<View>(R.id.rsvp_going_button).performClick()
        // The rsvps object is taken once and then polled. The member's answer must appear under
        // key "1" with the value "going".
        val rsvps = server.state().getAsJsonArray("events")[0].asJsonObject.getAsJsonObject("rsvps")
        waitUntil { rsvps.has("1") }
        assertEquals("going", rsvps.get("1").asString)
        // the card says so, and offers her answer to change
        waitUntil { "New Member and you are going" in list.texts() }
        // The card's summary now includes the member, and its response button reads "Going".
        assertTrue(list.texts().containsAll(listOf("New Member and you are going", "Going")))

        // the card opens the event's page
        waitFor { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { "Spring tour: London" in it.texts() } }!!.performClick()
        // The page counts as open once its name view has text.
        val page = waitFor { home.findViewById<TextView>(R.id.gigevent_name_detail)?.takeIf { it.text.isNotEmpty() } }!!
        assertEquals("Spring tour: London", page.text.toString())
        assertEquals("The tour opens at home.", home.findViewById<TextView>(R.id.event_description_detail).text.toString())
        assertTrue("New Member and you are going" in home.window.decorView.texts())
    }
}
