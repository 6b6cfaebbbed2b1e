/*
 * Runs the comment flow end to end under Robolectric against a seeded stub backend: each test
 * starts the StubServer, signs a member in, buys a plan, then drives the home shell's views and
 * checks both the on-screen list and the comments the server has stored. The app answers
 * asynchronously, so every step that depends on a request or a layout pass polls with waitFor or
 * waitUntil instead of asserting at once. comments() reads the server's state afresh on each call,
 * which is how the tests confirm that a post, a reply or a delete reached the backend.
 */
package uk.co.valroro.domain.post

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments.input.CommentWidget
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
import testing.descendants
import testing.openHomeShell
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // Starting every test from the same seed data is what makes fixed counts such as the
        // adapter's 2 and 3 items hold.
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        // Sign-in comes first so that the purchase is made while a member is signed in.
        buyPlan("token-21")
    }

    @After
    fun tearDown() {
        // Screens are closed before the server stops. BillingClient.purchases is read through the
        // class rather than an instance, so it outlives this test and is cleared here.
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    /**
     * Each call rereads the server state, so polling it inside waitUntil sees comments as they
     * arrive; the elements keep the server's stored order.
     */
    private fun comments() = server.state().getAsJsonArray("comments").map { it.asJsonObject }

    @Test
    fun aMemberCommentsOnAPostAndRepliesToTheComment() {
        val home = openHomeShell().get()
        // the first post's comment button, on the wall
        val button = waitFor { home.window.decorView.descendants().firstOrNull { it.id == R.id.commentButton && it.isShown } }!!
        button.performClick()
        // The composer's field counts only once it is shown, so nothing is typed into a view the
        // screen has not revealed yet.
        val text = waitFor { home.findViewById<TextView>(R.id.add_comment_comment_text)?.takeIf { it.isShown } }!!

        text.setText("See you in May")
        home.findViewById<View>(R.id.add_comment_post_button).performClick()
        // Waiting for the backend to store the comment comes before the assertion, and single()
        // also fails if more than one comment was stored.
        waitUntil { comments().isNotEmpty() }
        assertEquals("See you in May", comments().single()["text"].asString)
        // the list below the post shows it
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Two items means the post plus its one comment, so position 1 is the new comment's row;
        // scrolling there makes the row laid out and findable among the descendants.
        waitUntil { list.adapter!!.itemCount == 2 }
        list.scrollToPosition(1)
        // The row is found by its text rather than by its position among the window's views.
        val row = waitFor { home.window.decorView.descendants().filterIsInstance<CommentWidget>().firstOrNull { "See you in May" in it.texts() } }!!

        // a reply to it goes under it, in its thread
        row.findViewById<View>(R.id.comment_action_reply).performClick()
        // Tapping reply fills the composer with text of its own; the test waits for that text and
        // then keeps it by appending " Me too".
        waitUntil { text.text.isNotEmpty() }
        text.setText("${text.text} Me too")
        home.findViewById<View>(R.id.add_comment_post_button).performClick()
        waitUntil { comments().size == 2 }
        // The first stored comment is the original and the second is the reply, so a matching
        // parent_id shows that the reply was threaded under it.
        assertEquals(comments()[0]["id"].asString, comments()[1]["parent_id"].asString)
        // Three items: the post, the comment and the reply.
        waitUntil { list.adapter!!.itemCount == 3 }
        list.scrollToPosition(2)
        // endsWith is used because the reply's text begins with whatever the reply tap put in the
        // field.
        waitUntil { home.window.decorView.descendants().filterIsInstance<CommentWidget>().any { w -> w.texts().any { it.endsWith("Me too") } } }
        assertTrue(home.window.decorView.descendants().filterIsInstance<CommentWidget>().any { w -> w.texts().any { it.endsWith("Me too") } })

        // back leads to the wall once, which shows its posts again
        @Suppress("DEPRECATION") home.onBackPressed()
        // After one back press the wall's comment button must be visible again.
        assertTrue(waitFor { home.window.decorView.descendants().firstOrNull { it.id == R.id.commentButton && it.isShown } } != null)
    }

    @Test
    fun aGifFromTheGifSearchGoesWithAComment() {
        val home = openHomeShell().get()
        waitFor { home.window.decorView.descendants().firstOrNull { it.id == R.id.commentButton && it.isShown } }!!.performClick()
        // the media bar shows with the keyboard, which Robolectric has none of
        waitFor { home.findViewById<View>(R.id.add_comment_media_bar_layout) }!!.visibility = View.VISIBLE
        waitFor { home.findViewById<View>(R.id.add_comment_btn_gif)?.takeIf { it.isShown } }!!.performClick()

        // the search lists the GIFs in fashion; the one tapped comes back to the composer
        val gifs = waitFor { home.findViewById<RecyclerView>(R.id.gif_list)?.takeIf { it.childCount == 3 } }!!
        gifs.getChildAt(1).performClick()
        waitFor { home.findViewById<View>(R.id.add_comment_gif_image)?.takeIf { it.isShown } }!!
        home.findViewById<View>(R.id.add_comment_post_button).performClick()

        waitUntil { comments().isNotEmpty() }
        val image = comments().single().getAsJsonArray("images").single().asJsonObject
        assertEquals("g2", image["id"].asString)
        assertTrue(image["url"].asString.endsWith("seed/gif_wave.gif"))
    }

    @Test
    fun aMemberDeletesTheirOwnCommentFromItsMenu() {
        val home = openHomeShell().get()
        waitFor { home.window.decorView.descendants().firstOrNull { it.id == R.id.commentButton && it.isShown } }!!.performClick()
        waitFor { home.findViewById<TextView>(R.id.add_comment_comment_text)?.takeIf { it.isShown } }!!.setText("Typo")
        home.findViewById<View>(R.id.add_comment_post_button).performClick()
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount == 2 }
        list.scrollToPosition(1)
        val row = waitFor { home.window.decorView.descendants().filterIsInstance<CommentWidget>().firstOrNull { "Typo" in it.texts() } }!!

        // its menu offers the author to delete it; then it goes, here and on the backend
        row.findViewById<View>(R.id.comment_three_dots_menu).performClick()
        val menu = waitFor { org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow }!!
        menu.contentView.descendants().first { it is TextView && it.text == "Delete comment" }.performClick()
        waitUntil { comments().isEmpty() }
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(1, list.adapter!!.itemCount)
    }
}
