/*
 * Follows a signed-in member with a bought plan from the home shell's Archive menu to an article,
 * then likes it and comments on it. It checks both the screen and the likes and comments recorded
 * by the StubServer. setUp signs in and buys a plan before each test. tearDown also clears
 * BillingClient's purchases, since those are not reset together with the server.
 */
package uk.co.valroro.domain.article

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import testing.buyPlan
import testing.closeScreens
import testing.descendants
import testing.openHomeShell
import testing.openMenuSection
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class ArticleTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-30")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    @Test
    fun anArticleFromTheArchiveIsLikedAndCommentedOn() {
        val home = openHomeShell().get()
        home.openMenuSection("Archive")
        // Returns the first laid-out child of any RecyclerView in the window whose texts contain
        // the name. waitFor polls until such a row appears.
        fun row(name: String) = waitFor {
            home.window.decorView.descendants().filterIsInstance<RecyclerView>().flatMap { list -> (0 until list.childCount).map(list::getChildAt) }
                .firstOrNull { name in it.texts() }
        }!!
        row("Papers").performClick()
        row("Tour diary").performClick()

        // The count is first awaited at "1", so the article is known to have loaded before the
        // click. After the like it must read "2".
        val likes = waitFor { home.findViewById<TextView>(R.id.like_count)?.takeIf { it.text == "1" } }!!
        home.findViewById<View>(R.id.like_post_button).performClick()
        waitUntil { likes.text == "2" }
        // The server's likes list for the first article then holds two ids, "2" and "1", in that
        // order.
        assertEquals(listOf("2", "1"), server.state().getAsJsonArray("articles")[0].asJsonObject.getAsJsonArray("likes").map { it.asString })

        home.findViewById<View>(R.id.comment_button).performClick()
        val text = waitFor { home.findViewById<TextView>(R.id.add_comment_comment_text)?.takeIf { it.isShown } }!!
        text.setText("What a first night")
        home.findViewById<View>(R.id.add_comment_post_button).performClick()
        waitUntil { server.state().has("comments") && server.state().getAsJsonArray("comments").size() == 1 }
        val comment = server.state().getAsJsonArray("comments")[0].asJsonObject
        // The comment is tied to the article through asset "articles" and assetId "500".
        assertEquals(listOf("articles", "500", "What a first night"), listOf("asset", "assetId", "text").map { comment[it].asString })
        // back on the article, its comments' bar counts it
        home.onBackPressed()
        waitUntil { home.findViewById<TextView>(R.id.comment_count)?.text == "1 comment" }
    }
}
