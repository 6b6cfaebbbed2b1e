/*
 * Tests the followers list, reached from the profile tab of the home shell, for a signed-in member
 * with a bought plan. A friend's message button must open their conversation. Removing the friend
 * must empty the user's friends on the StubServer, while the row stays without its friend actions.
 * The home shell is opened lazily on first use. Rows are gathered from every shown RecyclerView
 * with the recycler_view id.
 */
package uk.co.valroro.domain.friendsandfollowers

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.material.bottomnavigation.BottomNavigationView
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
class FriendsListTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-19")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    /**
     * Lazy, so the home shell opens only after setUp has signed in and bought the plan.
     */
    private val home by lazy { openHomeShell().get() }

    /**
     * Only children currently laid out are gathered, and hidden lists with the same id are
     * skipped.
     */
    private fun rows() = home.window.decorView.descendants().filterIsInstance<RecyclerView>().filter { it.id == R.id.recycler_view && it.isShown }
        .flatMap { list -> (0 until list.childCount).map(list::getChildAt) }

    /** The profile's followers, and the friend's row among them. */
    private fun friendsRow(): View {
        home.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.profile
        // Matches a shown TextView whose whole text equals the given one, polling until such a
        // view exists.
        fun shown(text: String) = waitFor { home.window.decorView.descendants().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text } }!!
        shown("Followers").performClick()
        // The friend's row is the first one containing "New Member".
        return waitFor { rows().firstOrNull { "New Member" in it.texts() } }!!
    }

    @Test
    fun aFriendsMessageButtonOpensTheirConversation() {
        friendsRow().findViewById<View>(R.id.friend_message).performClick()
        waitUntil { "Welcome to the community!" in home.window.decorView.texts() }
        assertTrue("Welcome to the community!" in home.window.decorView.texts())
    }

    @Test
    fun aMemberOpensTheirFollowersFromTheProfileAndEndsAFriendship() {
        val row = friendsRow()

        row.findViewById<View>(R.id.friend_remove).performClick()
        // The first user's friends array on the server becoming empty shows that the removal
        // reached it.
        waitUntil { server.state().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("friends").isEmpty }
        assertEquals(0, server.state().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("friends").size())
        // the row stays, without a friend's actions (redrawn as a new row on the screen's next frames)
        val redrawn = waitFor {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            rows().firstOrNull { "New Member" in it.texts() && !it.findViewById<View>(R.id.friend_remove).isShown }
        }!!
        // In the redrawn row the message action's visibility is GONE.
        assertEquals(View.GONE, redrawn.findViewById<View>(R.id.friend_message).visibility)
    }
}
