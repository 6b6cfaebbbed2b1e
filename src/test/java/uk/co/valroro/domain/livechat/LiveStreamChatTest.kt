package uk.co.valroro.domain.livechat

import android.view.View
import android.widget.EditText
import android.widget.TextView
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

/** A member watching a live stream, with its chat over the realtime channels (the stand-in's PubNub). */
@RunWith(RobolectricTestRunner::class)
class LiveStreamChatTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-21")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    @Test
    fun aMemberWatchingAStreamSendsAChatMessageThatComesBackOnItsChannel() {
        val home = openHomeShell().get()
        // the notification centre's live stream activity opens the stream, which its broadcast announces live
        home.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.notifications
        val row = waitFor { home.window.decorView.descendants().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == "A live stream starts soon" } }!!
        generateSequence<View>(row) { it.parent as? View }.first { it.isClickable }.performClick()
        val input = waitFor { home.findViewById<EditText>(R.id.fm_chat_content)?.takeIf { it.isShown } }!!
        val chat = home.findViewById<View>(R.id.live_chat_view)
        waitUntil { chat.isShown }
        // the chat starts again (empty) once the stream's player has loaded: the message goes out after that
        val screen = home.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
        val stream = androidx.lifecycle.ViewModelProvider(screen)[app.livestream.LiveStreamViewModel::class.java].state
        waitUntil { stream.value is app.livestream.LiveStreamViewModel.State.Available.StreamReady }
        assertTrue(stream.value is app.livestream.LiveStreamViewModel.State.Available.StreamReady)
        // as with the realtime service, what is sent before the chat listens does not come back: the
        // message goes out once the chat's subscription has started
        waitUntil { server.subscribedTo("lippert.livestream") }
        // the chat is open: its empty list asks for the first message
        assertEquals(listOf("Be the first to add a comment."), chat.texts().filter { it.isNotBlank() })
        val states = mutableListOf<String>()
        home.liveStreamRepository.stateObservable.subscribe { states += it.dto.name }

        input.setText("Hello from the front row")
        home.findViewById<View>(R.id.btn_send_container).performClick()
        // it goes out on the live stream's channel and comes back to the chat of those who watch, under the sender's name
        repeat(3) { waitUntil { "Ada Lovelace Hello from the front row" in chat.texts() } }
        assertEquals(listOf("Ada Lovelace Hello from the front row"), chat.texts().filter { it.endsWith("Hello from the front row") })
        // a chat message leaves the stream live
        assertTrue("the stream turned off: $states", "OFF" !in states)
    }
}
