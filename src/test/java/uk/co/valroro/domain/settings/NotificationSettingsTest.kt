/*
 * Checks that the notification settings screen shows the blocks stored on the backend and writes a
 * changed switch back, under Robolectric against a seeded stub backend. The test edits the seeded
 * member's JSON before the screen loads, opens the settings fragment in a host activity, and then
 * polls that same JSON for the screen's write.
 */
package uk.co.valroro.domain.settings

import androidx.preference.SwitchPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import testing.closeScreens
import testing.closedAtEnd
import testing.signIn
import testing.waitUntil
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {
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

    @Test
    fun theBlockedKindsShowAndTurningOneOffIsKeptOnTheBackend() {
        // The test relies on this object being the server's state itself: the block added below is
        // what the screen loads, and later reads see the screen's writes.
        val ada = server.state().getAsJsonArray("users")[0].asJsonObject
        ada.add("notificationBlocks", com.google.gson.JsonParser.parseString("""{"new_message_in_conversation": true}"""))
        // a home screen hosts the settings, as the home shell's menu opens them
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        val settings = NotificationSettingsFragment.EntryPoint()
        // commitNow makes the fragment's preferences exist before findPreference is called.
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, settings).commitNow()
        fun switch(key: Int) = settings.findPreference<SwitchPreference>(home.getString(key))!!

        // The switch reads as off only once the backend's blocks have loaded.
        waitUntil { !switch(R.string.pn_settings_new_messages).isChecked }
        assertFalse(switch(R.string.pn_settings_new_messages).isChecked)

        switch(R.string.pn_settings_mentions).isChecked = false
        waitUntil { ada.getAsJsonObject("notificationBlocks")["new_mention"]?.asBoolean == true }
        // Reading a missing key as a Boolean throws, so all three keys must be present in the
        // stored blocks.
        assertEquals(listOf(true, true, false), listOf("new_mention", "new_message_in_conversation", "live_stream_start").map { ada.getAsJsonObject("notificationBlocks")[it].asBoolean })
    }
}
