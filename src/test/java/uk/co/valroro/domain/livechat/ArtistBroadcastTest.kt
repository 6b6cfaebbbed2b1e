/*
 * Runs Robolectric checks of ArtistBroadcastActivity2 against StubServer. setUp signs in an
 * account and grants camera and audio permissions through the application's shadow. sendFor
 * advances the main looper one second at a time while raising the transmitted-byte total that
 * ShadowTrafficStats reports. tapAndConfirm taps a button until its confirmation dialog shows,
 * then confirms it. The first test takes a newly created stream to standby and then live, reading
 * each status from the server state. The second signs in another member and expects a refusal with
 * no stream created. The third reaches the broadcast screen from the post composer.
 */
package uk.co.valroro.domain.livechat

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTrafficStats
import stubserver.StubServer
import testing.closeScreens
import testing.closedAtEnd
import testing.openComposer
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.lippert.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArtistBroadcastTest {
    private lateinit var server: StubServer
    /**
     * Fetched and cast on each access, so it always refers to the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Application

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("alan@example.org", "turing1912")
        // Granted before any activity is built, so the broadcast screen finds both permissions
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
    }

    /** Seconds pass while the device sends at about 800 kbps. */
    private fun sendFor(seconds: Int) {
        var sent = 0
        repeat(seconds) {
            // 100,000 bytes per second is 800,000 bits per second, about 800 kbps. The total grows
            // cumulatively: after sendFor(5) it stands at 500,000.
            sent += 100_000
            ShadowTrafficStats.setTotalTxBytes(sent)
            // idleFor runs every main-looper task that falls due within the simulated second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    /** Taps [button] until its confirmation shows (the screen takes the tap once the broadcaster's application id has come), then confirms; the confirmation's texts. */
    private fun tapAndConfirm(button: View): List<String> {
        val dialog = waitFor {
            button.performClick()
            // idle runs the work the click posted before the dialog is looked for; takeIf
            // isShowing skips a dialog that was already dismissed.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        }!!
        // The texts are read before the confirm click, which closes the dialog.
        return dialog.window!!.decorView.texts().also { dialog.findViewById<View>(R.id.actionButton).performClick() }
    }

    @Test
    fun anArtistGoesToStandbyThenLiveInTheirGroup() {
        val activity = Robolectric.buildActivity(ArtistBroadcastActivity2::class.java, ArtistBroadcastActivity2.createIntent(app, "backstage")).setup().closedAtEnd().get()
        // drop(1) skips the stream the SEED already holds (the second test finds only one), so
        // this is the stream the activity created. as? returns null for a non-object, which keeps
        // waitFor polling.
        val stream = waitFor { server.state().getAsJsonArray("liveStreams").drop(1).firstOrNull() as? JsonObject }!!
        // The created stream must belong to artist "3" and to the group the intent named.
        assertEquals("3" to "backstage", stream.get("artist").asString to stream.get("group").asString)
        sendFor(5)

        // the fans of the group are told
        assertTrue(tapAndConfirm(activity.findViewById(R.id.camera_standby_button)).any { "Your fans in Backstage" in it })
        waitUntil { stream.get("status").asString == "standby" }
        sendFor(6)

        tapAndConfirm(activity.findViewById(R.id.camera_live_button))
        waitUntil { stream.get("status").asString == "live" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.glowing_live_indicator).visibility)
        // the fans' messages show beside the picture
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.live_chat_view).visibility)
    }

    @Test
    fun aMemberWhoMayNotGoLiveIsRefusedAndTheScreenSaysWhy() {
        signIn("ada@example.org", "lovelace1815")
        // Signing in again replaces the account that setUp signed in.
        val activity = Robolectric.buildActivity(ArtistBroadcastActivity2::class.java, ArtistBroadcastActivity2.createIntent(app, "everyone")).setup().closedAtEnd().get()
        // Walks the view tree depth first, collecting the text of every TextView, including
        // subclasses such as buttons.
        fun texts(view: View): List<String> = when (view) {
            is android.widget.TextView -> listOf(view.text.toString())
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        assertEquals("Only artists may go live.", waitFor { texts(activity.window.decorView).firstOrNull { it.contains("Only artists may go live.") } })
        // A size of 1 means only the SEED's stream exists, so the refusal created nothing on the
        // server.
        assertEquals(1, server.state().getAsJsonArray("liveStreams").size())
    }

    @Test
    fun anArtistGoesLiveFromThePostComposer() {
        // The plan is bought here and not in setUp, and tearDown does not clear purchases, so the
        // finally block clears them itself.
        testing.buyPlan("token-20")
        try {
            val home = testing.openHomeShell().get()
            home.openComposer("backstage")
            // nobody streams on the live stream's channel (the realtime service's presence): the broadcast screen opens
            waitFor { home.findViewById<View>(R.id.go_live_button)?.takeIf { it.isShown } }!!.performClick()
            // generateSequence drains the recorded started-for-result intents until none are left,
            // and returns the first class name that is not null.
            val broadcast = waitFor { generateSequence { shadowOf(home).nextStartedActivityForResult }.map { it.intent.component?.className }.firstOrNull { it != null } }
            assertEquals(ArtistBroadcastActivity2::class.java.name, broadcast)
        } finally {
            com.android.billingclient.api.BillingClient.purchases.clear()
        }
    }
}
