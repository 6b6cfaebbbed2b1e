/*
 * Checks the menu's "Stage" section, which shows the Everyone wall's posts one full-screen page at
 * a time. The outer list holds a page for each post, and each page is itself a RecyclerView whose
 * first child carries the post's text. shownText reads the text of whichever page is fully
 * visible.
 */
package uk.co.valroro.domain.wall.immersive

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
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
import testing.openHomeShell
import testing.openMenuSection
import testing.signIn
import testing.waitFor
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class ImmersiveWallTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-23")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    @Test
    fun theMenusImmersiveSectionShowsTheWallsPostsFullScreenOneAfterTheOther() {
        val home = openHomeShell().get()
        home.openMenuSection("Stage")

        // the Everyone wall's posts, a page each: the first one's text over its picture
        val posts = waitFor { home.findViewById<RecyclerView>(R.id.posts)?.takeIf { it.adapter?.itemCount == 2 && it.childCount > 0 } }!!
        // takeIf drops an empty text, so waitFor keeps polling until the visible page has bound
        // its post.
        fun shownText() = waitFor {
            val position = (posts.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            (posts.findViewHolderForAdapterPosition(position)?.itemView as? RecyclerView)?.getChildAt(0)?.findViewById<TextView>(R.id.text)?.text?.toString()?.takeIf { it.isNotEmpty() }
        }
        val first = shownText()
        // swiped up, the next post
        posts.scrollToPosition(1)
        val second = shownText()
        // The two texts are compared as a set, so the assertion does not depend on which post
        // comes first.
        assertEquals(setOf("Hello #everyone, the tour starts in May", "Which city should come first?"), setOf(first, second))
    }
}
