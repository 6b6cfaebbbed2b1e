/*
 * Runs a Robolectric check of a group's information screen on a 360 by 800 dp screen. Before each
 * test it starts StubServer from its SEED, signs a member in and buys a plan. After each test it
 * closes screens, stops the server and clears BillingClient.purchases. openInfo walks from the
 * Groups menu section through the group's wall to its information, and members reads the server's
 * recorded state, so each UI tap can be checked against what the backend stored. The test joins a
 * public group, reopens its information from the wall, and leaves through a confirmation dialog.
 */
package uk.co.valroro.domain.groupInfo

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import testing.buyPlan
import testing.closeScreens
import testing.openHomeShell
import testing.openMenuSection
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.activity.MainActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class GroupInfoTest {
    /**
     * Set in setUp and used by tearDown and members, so tearDown depends on setUp having run.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-18")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        // purchases is reached through the class, so it is shared across tests; without clearing
        // it, the next test would start with this plan already bought.
        BillingClient.purchases.clear()
    }

    /**
     * Finds the first group whose "key" matches and returns its member ids as strings. first
     * throws NoSuchElementException if no group has that key. For example, members("listening")
     * contains "1" once the join below is stored.
     */
    private fun members(key: String) = server.state().getAsJsonArray("groups").map { it.asJsonObject }.first { it["key"].asString == key }
        .getAsJsonArray("members").map { it.asString }

    /** The group [name] from the groups' dashboard, then its information from the wall's top bar. */
    private fun MainActivity.EntryPoint.openInfo(name: String) {
        openMenuSection("Groups")
        // The !! fails the test here if waitFor gives null, that is, if no groups list ever shows
        // the name.
        val groups = waitFor { findViewById<RecyclerView>(R.id.groups_list)?.takeIf { name in it.texts() } }!!
        (0 until groups.childCount).map(groups::getChildAt).first { name in it.texts() }.performClick()
        // The indicator is tapped only after the toolbar title equals the name, so the tap cannot
        // land on an indicator left from an earlier screen.
        waitFor { findViewById<View>(R.id.info_indicator)?.takeIf { it.isShown && findViewById<TextView>(R.id.toolbarTitle).text == name } }!!.performClick()
    }

    @Test
    fun aMemberJoinsAPublicGroupFromItsInformationAndLeavesIt() {
        val home = openHomeShell().get()
        home.openInfo("Listening Club")
        val description = waitFor { home.findViewById<TextView>(R.id.group_description)?.takeIf { it.isShown } }!!
        assertEquals("An album a week, heard together.", description.text.toString())
        assertEquals("Public group", home.findViewById<TextView>(R.id.group_info_extra_info).text.toString())
        // not a member: its admins show, and its members are open to all in a public group
        waitUntil { home.findViewById<View>(R.id.groupMembers).isShown && home.findViewById<View>(R.id.groupAdmins).isShown }
        // The counts come from the SEED: two members and one admin for this group.
        assertEquals("Members (2)", home.findViewById<View>(R.id.groupMembers).findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Admins (1)", home.findViewById<View>(R.id.groupAdmins).findViewById<TextView>(R.id.title).text.toString())

        home.findViewById<View>(R.id.group_info_button_join).performClick()
        // Polls the server state until id "1" is among the group's members, proving the join
        // reached the backend and not just the screen.
        waitUntil { "1" in members("listening") }
        // joined: the group's wall opens in place of its information, and offers it again once its group is loaded
        waitUntil { home.findViewById<View>(R.id.group_description)?.isShown != true && home.findViewById<View>(R.id.info_indicator).isShown }
        home.findViewById<View>(R.id.info_indicator).performClick()
        // The leave button is reached through the indicator again, since joining replaced the
        // information with the wall.
        waitFor { home.findViewById<View>(R.id.group_info_button_leave)?.takeIf { it.isShown } }!!.performClick()
        // Leaving asks for confirmation; the latest dialog's actionButton confirms it.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.actionButton) }!!.performClick()
        waitUntil { "1" !in members("listening") }
        assertFalse("1" in members("listening"))
        // The result is not used: this only waits for the join button to come back after leaving.
        waitFor { home.findViewById<View>(R.id.group_info_button_join)?.takeIf { it.isShown } }
    }
}
