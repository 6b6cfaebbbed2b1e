/*
 * Robolectric tests of the side menu for a signed-in member. Each test starts a StubServer from
 * its seed data and signs in first, and afterwards closes the screens and stops the server. The
 * first test adds MenuFragment by hand to a bare activity once the configuration has loaded. The
 * other two open the home shell, pick a section by its title, and check the screen that section
 * leads to. Those two buy a plan first and empty BillingClient.purchases in finally, so nothing
 * bought carries over into the next test.
 */
package uk.co.valroro.fragment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import testing.closeScreens
import testing.closedAtEnd
import testing.descendants
import testing.openMenuSection
import testing.signIn
import testing.waitUntil
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class MenuTest {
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
     * Reads the view with the given id from each row laid out now, which means attached children
     * only, not every adapter item. A view that isn't VISIBLE reads as "", so a hidden badge and
     * an empty one compare alike. For example, badges "2", gone, gone give ["2", "", ""]. Every
     * row must contain a view with that id.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id) }.map { if (it.visibility == android.view.View.VISIBLE) it.text.toString() else "" }

    /**
     * The expected lists hold eight rows, and texts sees only laid-out children, so the screen
     * must be tall enough for all eight sections to be laid out at once.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h800dp")
    fun theMenuListsTheCommunitysSectionsWithTheirUnreadCounts() {
        // the home screen loads the backend's configuration, which lists the menu, as the start does
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        // blockingFirst waits for the first configuration emitted, so the repository holds the
        // menu before the fragment is added.
        home.appRepository.loadConfiguration().blockingFirst()
        val menu = MenuFragment.EntryPoint()
        // commitNow adds the fragment synchronously, so requireView on the next line already has a
        // view.
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, menu).commitNow()

        val list = menu.requireView().findViewById<RecyclerView>(R.id.nav_listview)
        // The badges can fill in after the titles, so the test polls for them before asserting.
        waitUntil { list.texts(R.id.section_badge) == listOf("2", "", "", "", "2", "", "", "") }
        // the messages have their own tab, so the menu leaves their section out
        assertEquals(listOf("Feed", "Groups", "Members", "Events", "Stage", "Archive", "Music", "Help"), list.texts(R.id.section_title))
        // the unread posts of the feed's wall, which the immersive section shows too
        assertEquals(listOf("2", "", "", "", "2", "", "", ""), list.texts(R.id.section_badge))
    }

    @Test
    fun theGroupsSectionOpensTheDashboardAndAGroupItsWall() {
        testing.buyPlan("token-6")
        try {
            val home = testing.openHomeShell().get()
            home.openMenuSection("Groups")
            // the groups but the activity feed, each with its unread posts from the startup answer
            val groups = testing.waitFor { home.findViewById<RecyclerView>(R.id.groups_list)?.takeIf { it.childCount > 0 && it.getChildAt(0).findViewById<TextView>(R.id.group_unread).text == "3" } }!!
            assertEquals(listOf("Backstage", "Listening Club"), groups.texts(R.id.group_name))
            // The first row is "Backstage", which is why the wall below must carry the key
            // "backstage".
            groups.getChildAt(0).performClick()
            // The wall is a child of this host fragment, so it is looked up in the host's
            // childFragmentManager.
            val host = home.supportFragmentManager.primaryNavigationFragment!!
            val wall = testing.waitFor { host.childFragmentManager.primaryNavigationFragment as? uk.co.valroro.domain.wall.WallFragmentV2 }!!
            // The safe cast turns a missing or different argument into null, which fails the
            // assertion instead of throwing.
            assertEquals("backstage", (wall.arguments?.getParcelable<android.os.Parcelable>("ARG_GROUP") as? uk.co.valroro.disciple.core.kernel.model.entity.Group)?.key)
        } finally {
            // The purchases list lives in BillingClient's companion and is shared by every test in
            // the JVM. It is emptied even when an assertion fails.
            com.android.billingclient.api.BillingClient.purchases.clear()
        }
    }

    @Test
    fun theHelpSectionOpensTheFaqInTheInAppWebViewWithTheSignInHeaders() {
        testing.buyPlan("token-5")
        try {
            val home = testing.openHomeShell().get()
            home.openMenuSection("Help")
            // Robolectric's WebView loads nothing; its shadow only records the last URL. The test
            // therefore waits for any WebView in the window that has been asked to load one.
            val web = testing.waitFor { home.window.decorView.descendants().filterIsInstance<android.webkit.WebView>().firstOrNull { org.robolectric.Shadows.shadowOf(it).lastLoadedUrl != null } }!!
            val shadow = org.robolectric.Shadows.shadowOf(web)
            assertEquals(server.url() + "faq", shadow.lastLoadedUrl)
            val session = session.LoginDataVault(home.application).load()!!
            // The headers must match exactly, so the page is loaded with these two headers and no
            // others.
            assertEquals(mapOf("X-Secret-Id" to session.secretId, "X-Secret" to session.secret), shadow.lastAdditionalHttpHeaders)
            // back leaves the page for the menu; the page hid the top bar: the profile shows it with its own buttons
            home.onBackPressed()
            assertTrue(testing.waitFor { home.findViewById<RecyclerView>(R.id.nav_listview)?.takeIf { it.isShown } } != null)
            // Setting selectedItemId selects the tab as a tap would, running the navigation view's
            // listener.
            home.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.profile
            waitUntil { home.findViewById<android.view.View>(R.id.edit_profile_button).isShown }
            assertTrue(home.findViewById<android.view.View>(R.id.settings_button).isShown)
        } finally {
            com.android.billingclient.api.BillingClient.purchases.clear()
        }
    }
}
