/*
 * Tests the search screen and following hashtags under Robolectric against a seeded stub backend,
 * with a signed-in member who has bought a plan. openSearch reaches the search the way the feed's
 * groups card does, and rows() reads what the list currently shows, one string per laid-out row.
 * The fixed screen size in @Config keeps the number of rows laid out the same on every run, which
 * the exact row lists depend on. followed() reads the first seeded user's followed hashtags from
 * the server so that follow changes can be checked on the backend.
 */
package uk.co.valroro.domain.search

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import testing.buyPlan
import testing.closeScreens
import testing.closedAtEnd
import testing.descendants
import testing.openHomeShell
import testing.openMenuSection
import testing.signIn
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SearchTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-16")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    /**
     * Users[0] is the seeded member these tests sign in as.
     */
    private fun followed() = server.state().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("followedHashtags").map { it.asString }

    /** The rows' texts, a row a line. */
    private fun SearchActivity.rows(): List<String> {
        // the screen's next frames, which lay the list out again
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        // The list is picked out by id because the screen holds more than one RecyclerView, the
        // followed hashtags' strip among them.
        val list = findViewById<View>(R.id.search_container).descendants().filterIsInstance<RecyclerView>().first { it.id == R.id.recycler_view }
        return (0 until list.childCount).map { list.getChildAt(it).descendants().filterIsInstance<TextView>().filter { it.isShown }.joinToString(" | ") { it.text } }
    }

    /** The search, as the feed's groups card opens it from its last row. */
    private fun openSearch(): SearchActivity {
        val home = openHomeShell().get()
        home.openMenuSection("Feed")
        val list = waitFor { home.window.decorView.descendants().filterIsInstance<RecyclerView>().firstOrNull { it.isShown && it.id == R.id.recycler } }!!
        val rows = list.adapter as uk.co.valroro.domain.wall.adapter.WallEndlessList
        // indexOfFirst gives -1 until the matching item has loaded; takeIf turns that into null so
        // waitFor keeps trying.
        list.scrollToPosition(waitFor { rows.items.indexOfFirst { it is tn.WallWidget.GroupList }.takeIf { it >= 0 } }!!)
        // Only laid-out children are searched, which is why the scroll comes first.
        val card = waitFor { (0 until list.childCount).map(list::getChildAt).firstOrNull { it is qr.GroupListWidget } as? ViewGroup }!!
        (0 until card.childCount).map(card::getChildAt).first { (it as TextView).text == "All groups" }.performClick()
        // The tap only records an intent, which is matched by the search activity's class name.
        val started = waitFor { shadowOf(home).nextStartedActivity?.takeIf { it.component?.className == SearchActivity::class.java.name } }!!
        return Robolectric.buildActivity(SearchActivity::class.java, started).setup().closedAtEnd().get()
    }

    @Test
    fun aMemberSearchesTheCommunityAndStopsFollowingAHashtag() {
        val search = openSearch()
        // before a query: the groups to explore and the popular hashtags, under the followed hashtags' strip
        val initial = listOf("Explore other groups", "Listening Club | Public group", "Popular hashtags", "#everyone | 1 posts")
        // If the rows never match, waitFor yields null and the fallback passes the actual rows to
        // assertEquals, so the failure shows what the screen held.
        assertEquals(initial, waitFor { search.rows().takeIf { it == initial } } ?: search.rows())
        val strip = search.findViewById<RecyclerView>(R.id.followingRecycler)
        // The strip must be shown and hold exactly one followed hashtag before the test stops
        // following it.
        assertEquals(1, waitFor { strip.childCount.takeIf { strip.isShown && it == 1 } })

        // the followed hashtag's strip: stopping following one, once confirmed
        strip.getChildAt(0).findViewById<View>(R.id.btn_unfollow).performClick()
        // The unfollow tap asks for confirmation in a dialog, and only its action button sends the
        // change.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.actionButton) }!!.performClick()
        waitUntil { followed().isEmpty() }
        // The strip empties only after the backend change, which the line above has waited for.
        assertEquals(0, waitFor { strip.childCount.takeIf { it == 0 } })
        assertEquals(emptyList<String>(), followed())

        // The query is typed without submitting, so results must appear as the text changes.
        search.findViewById<SearchView>(R.id.search_view).setQuery("al", false)
        val found = listOf("Members", "Alan Turing", "Hashtags | No hashtags found", "Archive")
        // Only the first four rows are compared, so any rows after the archive header are not
        // checked.
        assertEquals(found, waitFor { search.rows().take(4).takeIf { it == found } } ?: search.rows())
        // Once a query is present the followed hashtags' strip is hidden.
        assertEquals(false, strip.isShown)
    }

    @Test
    fun aSearchThatFindsNothingShowsEachSectionsEmptyState() {
        val search = openSearch()
        search.findViewById<SearchView>(R.id.search_view).setQuery("zzz", false)
        val none = listOf("Members | No members found", "Hashtags | No hashtags found", "Archive | Nothing found in the archive")
        // With nothing found, each of the three sections shows its own empty-state row.
        assertEquals(none, waitFor { search.rows().takeIf { it == none } } ?: search.rows())
    }

    @Test
    fun aHashtagsWallFollowsItAndStopsFollowingIt() {
        val home = openHomeShell().get()
        // as a post's hashtag opens it
        app.platform.NavigationHandler.from(home).showTag("#everyone")
        // The seed already has the member following this hashtag, so the button starts as
        // "Unfollow".
        val button = waitFor { home.findViewById<TextView>(R.id.follow_button)?.takeIf { it.isShown && it.text == "Unfollow" } }!!
        button.performClick()
        // Both the backend list and the button label must change before the second tap.
        waitUntil { followed().isEmpty() && button.text == "Follow" }
        button.performClick()
        waitUntil { followed() == listOf("#everyone") && button.text == "Unfollow" }
        assertEquals(listOf("#everyone"), followed())
    }
}
