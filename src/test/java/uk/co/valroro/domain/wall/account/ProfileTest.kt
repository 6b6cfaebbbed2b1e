package uk.co.valroro.domain.wall.account

import android.widget.Button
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import testing.buyPlan
import testing.closeScreens
import testing.closedAtEnd
import testing.descendants
import testing.openHomeShell
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.activity.MainActivity
import uk.co.valroro.domain.wall.WallFragmentV2
import uk.co.valroro.lippert.R

/** The home shell from the start, and the members' profiles in it. */
// a screen tall enough for the profile's header, badges, fields and first post at once
@org.robolectric.annotation.Config(qualifiers = "w360dp-h800dp")
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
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
        BillingClient.purchases.clear()
    }

    /** The home shell as the start opens it for a member with a plan, on its profile tab. */
    private fun profileTab(): Pair<org.robolectric.android.controller.ActivityController<MainActivity.EntryPoint>, RecyclerView> {
        buyPlan("token-7")
        val controller = openHomeShell()
        val home = controller.get()
        val bar = home.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        assertEquals(5, bar.menu.size())
        bar.selectedItemId = R.id.profile
        val list = waitFor { home.findViewById<RecyclerView>(R.id.recycler)?.takeIf { it.texts().contains("@ada") } }!!
        waitUntil { list.texts().containsAll(listOf("Home town: London", "Founder", "Which city should come first?")) }
        return controller to list
    }

    @Test
    fun aPaidMemberReachesTheHomeShellAndTheirProfileTab() {
        val (_, list) = profileTab()
        // the header, the badges, the fields, then the member's own posts only
        val shown = list.texts()
        assertEquals("Ada Lovelace", shown.first())
        assertTrue(shown.indexOf("Founder") < shown.indexOf("Home town: London"))
        assertTrue("Hello #everyone, the tour starts in May" !in shown)
        // a badge tapped tells what it stands for
        var badge: android.view.View = list.descendants().first { it is TextView && it.text == "Founder" }
        while (!badge.hasOnClickListeners()) badge = badge.parent as android.view.View
        badge.performClick()
        val dialog = waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }!!
        assertEquals("Here since the first day", dialog.findViewById<android.widget.TextView>(R.id.message).text.toString())
    }

    @Test
    fun theMemberEditsTheirProfileFieldsFromTheirProfile() {
        val (shell, list) = profileTab()
        val home = shell.get()
        val edit = home.findViewById<android.view.View>(R.id.edit_profile_button)
        waitUntil { edit.isShown }
        edit.performClick()
        val form = Robolectric.buildActivity(uk.co.valroro.domain.account.EditAccountActivity.EntryPoint::class.java, shadowOf(home).nextStartedActivity).setup().closedAtEnd().get()
        val fields = form.findViewById<android.view.ViewGroup>(R.id.profile_edit_container)
        // the community's fields that the member fills in, with the values that they gave
        val homeTown = (0 until fields.childCount).map { fields.getChildAt(it) as app.mailing.CustomFieldView }.first { it.customField?.label == "Home town" }
        assertEquals("London", homeTown.textInputEditText.text.toString())
        homeTown.textInputEditText.setText("Marylebone")
        val save = form.findViewById<android.view.View>(R.id.profile_save_button)
        assertTrue(save.isShown && save.isEnabled)
        save.performClick()
        waitUntil { form.isFinishing }
        assertEquals("Marylebone", server.state().getAsJsonArray("users")[0].asJsonObject.getAsJsonObject("customUserValues").get("1").asString)
        // back on the profile, its fields show the new value
        shell.pause().resume()
        waitUntil { list.texts().contains("Home town: Marylebone") }
        assertTrue(list.texts().contains("Home town: Marylebone"))
    }

    @Test
    fun anotherMembersProfileAnswersTheirRequestAndSendsOne() {
        val host = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        val profile = AccountWallFragmentV2.EntryPoint().apply { arguments = WallFragmentV2.friendWallArgs("3", false, null) }
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, profile).commitNow()
        val list = profile.requireView().findViewById<RecyclerView>(R.id.recycler)
        waitUntil { list.texts().contains("@alan") }
        fun button(text: String) = waitFor { list.descendants().filterIsInstance<Button>().firstOrNull { it.text == text } }!!
        // Alan asked Ada first: she may accept or ignore his request; she ignores it
        button("Accept")
        button("Ignore").performClick()
        waitUntil { server.state().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("friendRequests").size() == 0 }
        // then she may send him one of her own
        button("Send message request").performClick()
        waitUntil { server.state().getAsJsonArray("users")[2].asJsonObject.getAsJsonArray("friendRequests")?.size() == 1 }
        // following him: the header then offers to stop
        button("Follow").performClick()
        button("Unfollow")
        assertEquals("3", server.state().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("following")[0].asString)
        // blocking him ends at the server too
        button("Block").performClick()
        waitUntil { server.state().getAsJsonArray("users")[0].asJsonObject.has("blocked") }
        assertEquals("3", server.state().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("blocked")[0].asString)
    }

    @Test
    fun aNewPictureIsUploadedAndBecomesTheMembersAvatar() {
        val host = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        val profile = AccountWallFragmentV2.EntryPoint()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, profile).commitNow()
        val list = profile.requireView().findViewById<RecyclerView>(R.id.recycler)
        waitUntil { list.texts().contains("@ada") }
        // a picture that the member picked from the device
        val file = java.io.File(host.cacheDir, "captures/me.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val picked = media.PickResult(host, androidx.core.content.FileProvider.getUriForFile(host, "uk.co.valroro.lippert.provider", file))
        (profile.wallViewModel as account.wall.AccountWallViewModel).uploadAvatar(picked, host.applicationContext)
        val ada = server.state().getAsJsonArray("users")[0].asJsonObject
        val progress = profile.requireView().findViewById<android.view.View>(R.id.progressContainer)
        // the upload's progress shows until the server takes the picture
        waitUntil { ada.has("avatarUrl") && progress.visibility == android.view.View.GONE }
        assertTrue(ada.get("avatarUrl").asString.startsWith(server.url() + "media/"))
        assertEquals(android.view.View.GONE, progress.visibility)
    }
}
