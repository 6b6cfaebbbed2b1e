/*
 * Checks the music section reached from the home shell's menu. A member plays an album's track and
 * pauses it in the player under the pages, then opens the track's link in the chosen service.
 * setUp starts StubServer, signs in, buys a plan and calls bindAppServices; tearDown closes
 * screens, stops the server and clears purchases. Activities are built by hand from the intents
 * the home shell records, in the order started finds them.
 */
package uk.co.valroro.domain.music

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import testing.bindAppServices
import testing.buyPlan
import testing.closeScreens
import testing.closedAtEnd
import testing.descendants
import testing.openHomeShell
import testing.openMenuSection
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-27")
        bindAppServices(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    @Test
    fun aMemberPlaysAnAlbumsTrackAndOpensItInTheChosenService() {
        val home = openHomeShell().get()
        home.openMenuSection("Music")
        // what the app starts, in order (the home shell asks for permissions first)
        fun started(match: (Intent) -> Boolean) = waitFor { generateSequence { shadowOf(home).nextStartedActivity }.firstOrNull(match) }!!
        val opened = started { it.component?.className == MusicPagerActivity::class.java.name }
        // Robolectric does not launch the recorded intent, so MusicPagerActivity is built from it
        // here.
        val music = Robolectric.buildActivity(MusicPagerActivity::class.java, opened).setup().closedAtEnd().get()
        val track = waitFor {
            // Several pages may hold a list with this id, so all of them are searched. Their rows
            // are flattened, and the first row showing "Opening" is taken.
            music.window.decorView.descendants().filterIsInstance<RecyclerView>().filter { it.id == R.id.recycler_view }.flatMap { list -> (0 until list.childCount).map(list::getChildAt) }
                .firstOrNull { "Opening" in it.texts() }
        }!!
        // The album's header reads its title, artist, song count and length.
        assertEquals(listOf("Live at the Hall", "Lippert", "2 songs", "4 minutes"),
            listOf(R.id.album_title, R.id.album_artist, R.id.album_songs, R.id.album_minutes).map { music.findViewById<TextView>(it).text.toString() })

        // the player under the pages plays it, and pauses it
        fun player() = listOf(R.id.player_title, R.id.player_toggle).map { music.findViewById<TextView>(it).text.toString() }
        track.performClick()
        // While the track plays, the toggle offers "Pause"; after it is tapped, it offers "Play".
        waitUntil { player() == listOf("Opening", "Pause") }
        assertEquals(listOf("Opening", "Pause"), player())
        music.findViewById<View>(R.id.player_toggle).performClick()
        waitUntil { player() == listOf("Opening", "Play") }
        assertEquals(listOf("Opening", "Play"), player())

        // the track's link, in the service that the member chooses
        music.findViewById<View>(R.id.player_service).performClick()
        // The chooser is a MusicServiceChooserFragment whose dialog must be showing before a
        // service is picked.
        val chooser = waitFor { music.supportFragmentManager.fragments.filterIsInstance<app.fragment.MusicServiceChooserFragment>().firstOrNull()?.dialog?.takeIf { it.isShowing } }!!
        chooser.findViewById<View>(R.id.choose_spotify).performClick()
        // Picking a service starts an ACTION_VIEW intent whose data is the track's link in that
        // service.
        val link = started { it.action == Intent.ACTION_VIEW }
        assertEquals("https://open.spotify.com/track/opening", link.dataString)
    }
}
