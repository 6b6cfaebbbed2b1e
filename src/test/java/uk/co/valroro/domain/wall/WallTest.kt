package uk.co.valroro.domain.wall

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
import testing.signIn
import testing.waitUntil
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class WallTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
    }

    @After
    fun tearDown() = server.stop()

    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /** The wall on a home screen, as the home shell's first tab shows it (the feed, with no arguments). */
    private fun open(arguments: android.os.Bundle? = null): RecyclerView {
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().get()
        val wall = WallFragmentV2.EntryPoint().apply { this.arguments = arguments }
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, wall).commitNow()
        return wall.requireView().findViewById(R.id.recycler)
    }

    @Test
    fun theFeedShowsItsCardsAboveItsPostsTheNewestFirst() {
        val list = open()
        waitUntil { list.texts(R.id.wall_paragraph_widget).isNotEmpty() && list.adapter!!.itemCount == 5 }
        // the invitation and the community's new members (they come with the feed's group, above the posts), then the posts of every wall
        list.scrollToPosition(0)
        waitUntil { list.texts(R.id.invite_member_action_button).isNotEmpty() }
        assertEquals(listOf("Invite members"), list.texts(R.id.invite_member_action_button))
        assertEquals("3 new members", list.getChildAt(1).findViewById<TextView>(R.id.title).text.toString())
        waitUntil { list.texts(R.id.wall_paragraph_widget).size >= 2 }
        assertEquals(listOf("Soundcheck photos coming soon", "Which city should come first?"), list.texts(R.id.wall_paragraph_widget).take(2))
        assertEquals(listOf("Alan Turing", "Ada Lovelace"), list.texts(R.id.post_fan_name).take(2))
        assertEquals(5, list.adapter!!.itemCount)
    }
}
