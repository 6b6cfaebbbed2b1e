/*
 * Checks a MembersFragment list hosted in MagicLinkEmailActivity, the way the home shell opens
 * lists such as a post's likes or a group's members. Each test starts StubServer from its SEED and
 * signs in. open builds a list of a given MemberType for an id, and names reads the member_name
 * text of each laid-out row. One test lists a post's likers; the other accepts a join request and
 * checks that the server moved the asker from the requests to the members.
 */
package uk.co.valroro.domain.members.list

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import testing.waitUntil
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class MembersListTest {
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

    /**
     * Rows without a member_name view are dropped by mapNotNull, so only member rows are counted.
     */
    private fun RecyclerView.names() = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.member_name)?.text?.toString() }

    /** The list on a home screen, as the home shell's navigation opens it (a post's likes, a group's members...). */
    private fun open(id: String, type: MembersFragment.MemberType): RecyclerView {
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        val members = MembersFragment.EntryPoint().apply { arguments = MembersFragment.createArgs(id, null, 1, type, "Members") }
        // commitNow attaches the fragment at once, so requireView in the next line already has a
        // view.
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, members).commitNow()
        return members.requireView().findViewById(R.id.recycler_view)
    }

    @Test
    fun theMembersWhoLikedAPostAreListed() {
        val list = open("1", MembersFragment.MemberType.LIKES)
        // In the SEED, post "1" is liked by one member.
        waitUntil { list.names() == listOf("New Member") }
        assertEquals(listOf("New Member"), list.names())
    }

    @Test
    fun anAdminAcceptsARequestToJoinAndTheAskerBecomesAMember() {
        val list = open("backstage", MembersFragment.MemberType.REQUESTS)
        // the request first, then the group's members, the newest first
        waitUntil { list.names() == listOf("New Member", "Alan Turing", "Ada Lovelace") }
        assertEquals(listOf("New Member", "Alan Turing", "Ada Lovelace"), list.names())
        // Child 0 is the request row, since requests come before members.
        list.getChildAt(0).findViewById<android.view.View>(R.id.accept_button).performClick()

        // no request is left: the asker stands among the members
        waitUntil { list.names() == listOf("Alan Turing", "New Member", "Ada Lovelace") }
        assertEquals(listOf("Alan Turing", "New Member", "Ada Lovelace"), list.names())
        // groups[1] is the second group in the SEED; its stored member ids after the accept are
        // "1", "3", "2".
        val group = server.state().getAsJsonArray("groups")[1].asJsonObject
        assertEquals(listOf("1", "3", "2"), group.getAsJsonArray("members").map { it.asString })
        // Accepting removes the request from the server's membershipRequests.
        assertEquals(0, group.getAsJsonArray("membershipRequests").size())
    }
}
