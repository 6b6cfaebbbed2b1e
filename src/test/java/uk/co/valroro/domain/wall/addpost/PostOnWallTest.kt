/*
 * Drives the post composer against a StubServer that is started from its seed before each test,
 * with a member signed in. One test goes through the full home shell after buying a plan. The
 * other two host PostOnWallFragment directly in a bare activity through openPostScreen. Every test
 * clicks the post button and then reads what the server received through sentPost, which polls the
 * server's posts until the new entry arrives. The link test also runs a small local HTTP server,
 * whose page supplies the title that the preview card shows.
 */
package uk.co.valroro.domain.wall.addpost

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.widget.MentionEditText
import com.google.gson.JsonObject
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
import testing.closeScreens
import testing.closedAtEnd
import testing.openComposer
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.domain.groupselect.SelectGroupActivity
import uk.co.valroro.domain.register.RegisterUserActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class PostOnWallTest {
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

    /** The post screen on a home screen with the top bar, as the home shell hosts it. */
    private fun openPostScreen(): Pair<RegisterUserActivity, PostOnWallFragment> {
        // A RegisterUserActivity.EntryPoint serves only as an empty host, so the fragment is added
        // straight into android.R.id.content and commitNow makes its view exist before the method
        // returns.
        val home = Robolectric.buildActivity(RegisterUserActivity.EntryPoint::class.java).setup().closedAtEnd().get()
        val screen = PostOnWallFragment.EntryPoint().apply {
            // The arguments open the composer on the "everyone" group to create a new post (POST
            // screen, CREATE action); the remaining positional values are passed as they stand.
            arguments = PostOnWallFragment.buildArguments("everyone", PostOnWallFragment.ScreenType.POST, PostOnWallFragment.ActionType.CREATE, -1, null, false, 0, 0, null, null)
        }
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        return home to screen
    }

    /**
     * The array is fetched once and then polled, so this relies on the server's state reflecting
     * later writes; a size of four marks the arrival of the post sent by the test.
     */
    private fun sentPost(): JsonObject {
        val posts = server.state().getAsJsonArray("posts")
        waitUntil { posts.size() == 4 }
        return posts.last().asJsonObject
    }

    @Test
    fun aMemberWritesAPostOnTheirGroupsWallFromTheHomeShell() {
        testing.buyPlan("token-12")
        // This class's tearDown does not clear BillingClient.purchases, so the finally block drops
        // the plan bought here and keeps it out of later tests.
        try {
            val home = testing.openHomeShell().get()
            // the wall's button asks for the group first, then opens the composer for it
            home.openComposer("everyone")
            val text = waitFor { home.findViewById<EditText>(R.id.newPostText)?.takeIf { it.isShown } }!!
            text.setText("See you at the show")
            home.findViewById<View>(R.id.post_button).performClick()

            val post = sentPost()
            // The server's record must carry the typed text, wall w1 and author 1; mapping the
            // three keys lets one assertion compare them in order.
            assertEquals(listOf("See you at the show", "w1", "1"), listOf("content", "wall", "author").map { post[it].asString })
            // the composer leaves for the wall, which shows the post and asks for no group again
            waitUntil { home.findViewById<View>(R.id.newPostText) == null }
            // takeIf turns the check into null or true, so waitFor keeps polling until the post's
            // text appears anywhere under the window.
            assertTrue(waitFor { true.takeIf { "See you at the show" in home.window.decorView.texts() } } == true)
            // Each generateSequence drains one of the shadow's queues until it returns null, so
            // every activity started for a result and every plain start is checked for a group
            // picker.
            val started = generateSequence { shadowOf(home).nextStartedActivityForResult?.intent }.toList() + generateSequence { shadowOf(home).nextStartedActivity }.toList()
            assertTrue(started.none { it.component?.className == SelectGroupActivity::class.java.name })
        } finally {
            com.android.billingclient.api.BillingClient.purchases.clear()
        }
    }

    @Test
    fun aMemberChosenFromWhatIsTypedIsMentioned() {
        val (home, screen) = openPostScreen()
        val text = screen.requireView().findViewById<MentionEditText>(R.id.newPostText)
        text.setText("Thanks @al")
        // The cursor is moved after "@al" because the mention chooser matches the word at the
        // cursor.
        text.setSelection(text.length())
        val chooser = screen.requireView().findViewById<RecyclerView>(R.id.mention_users_recycler)
        // The chooser counts as ready only once it is shown and has a first row bound.
        val row = waitFor { chooser.takeIf { it.isShown }?.getChildAt(0) }!!
        assertEquals("Alan Turing", row.findViewById<TextView>(R.id.userName).text.toString())

        row.performClick()
        assertEquals("Thanks @alan ", text.text.toString())
        home.findViewById<View>(R.id.post_button).performClick()
        // The mentions field holds the chosen member's id 3, which a JsonArray prints as [3].
        assertEquals("[3]", sentPost()["mentions"].toString())
    }

    @Test
    fun aLinkInThePostShowsItsPreviewCardAndGoesWithThePost() {
        // a page of the web, with its title and description for previews
        val page = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/tour") { exchange ->
                val html = """<html><head><meta property="og:title" content="The tour dates"><meta property="og:site_name" content="Lovelace Live"></head></html>""".toByteArray()
                // The response length is sent up front to match the byte array that is written
                // next.
                exchange.sendResponseHeaders(200, html.size.toLong())
                exchange.responseBody.use { it.write(html) }
            }
            start()
        }
        try {
            val (home, screen) = openPostScreen()
            val link = "http://127.0.0.1:${page.address.port}/tour"
            screen.requireView().findViewById<EditText>(R.id.newPostText).setText("Tickets: $link")
            // waitFor polls until the fetched preview has put its title view on the screen.
            val card = waitFor { screen.requireView().findViewById<TextView>(R.id.link_title) }!!
            assertEquals("The tour dates", card.text.toString())

            home.findViewById<View>(R.id.post_button).performClick()
            assertEquals(link, sentPost()["link"].asString)
        } finally {
            // stop(0) shuts the page server down without waiting for open exchanges, even when an
            // assertion has failed.
            page.stop(0)
        }
    }
}
