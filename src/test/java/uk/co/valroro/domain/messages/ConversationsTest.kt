/*
 * Checks the messaging screens against StubServer: the list of requests and conversations, one
 * conversation's chat, and starting a conversation with a friend found by name. Each fragment is
 * hosted in MagicLinkEmailActivity and attached with commitNow. Every test checks both the rows on
 * screen and the server's state. Each test signs in itself, because the last one edits the SEED's
 * users before signing in.
 */
package uk.co.valroro.domain.messages

import testing.closeScreens
import testing.closedAtEnd
import testing.signIn
import android.view.View
import android.widget.EditText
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
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
    }

    /**
     * Reads the given text view from each laid-out row; rows without it, such as the request row
     * lacking last_message, are skipped.
     */
    private fun RecyclerView.rowTexts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun theRequestsAndConversationsAreListedAndAcceptingARequestStartsAConversation() {
        signIn("ada@example.org", "lovelace1815")
        // a home screen hosts the list, as the home shell's messages tab does
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        val conversations = ConversationsFragment()
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, conversations).commitNow()

        // Two rows: the request from Alan Turing, and the conversation with New Member, the only
        // row that has a last message.
        val list = waitFor { conversations.view?.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { it.childCount == 2 } }!!
        assertEquals(listOf("Alan Turing", "New Member"), list.rowTexts(R.id.participants))
        assertEquals(listOf("Welcome to the community!"), list.rowTexts(R.id.last_message))

        // Accepting the request removes its row and also makes the two members friends on the
        // server.
        list.getChildAt(0).findViewById<TextView>(R.id.btn_accept).performClick()
        waitUntil { list.rowTexts(R.id.participants) == listOf("New Member") }
        assertEquals(listOf("New Member"), list.rowTexts(R.id.participants))
        // users[0]'s friends now include "3", and a conversation exists whose member set is
        // exactly {"1", "3"}, whatever its stored order.
        val ada = server.state().getAsJsonArray("users")[0].asJsonObject
        assertTrue(ada.getAsJsonArray("friends").any { it.asString == "3" })
        assertTrue(server.state().getAsJsonArray("conversations").any { c -> c.asJsonObject.getAsJsonArray("members").map { it.asString }.toSet() == setOf("1", "3") })
    }

    @Test
    fun aConversationShowsItsMessagesAndSendsOne() {
        signIn("ada@example.org", "lovelace1815")
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        val chat = ChatFragment2.EntryPoint().apply { arguments = ChatFragment2.newInstance(1, "New Member") }
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, chat).commitNow()

        // The chat loads asynchronously; this waits for its one seeded message.
        val list = waitFor { chat.view?.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { it.childCount == 1 } }!!
        assertEquals(listOf("Welcome to the community!"), list.rowTexts(R.id.content))
        val conversation = server.state().getAsJsonArray("conversations")[0].asJsonObject
        // the member has seen it
        waitUntil { conversation.getAsJsonArray("unreadBy").isEmpty }
        assertTrue(conversation.getAsJsonArray("unreadBy").isEmpty)

        chat.requireView().findViewById<EditText>(R.id.fm_chat_content).setText("Thank you!")
        chat.requireView().findViewById<View>(R.id.btn_send_container).performClick()
        waitUntil { list.childCount == 2 }
        // Newest first: the sent message sits above the welcome message.
        assertEquals(listOf("Thank you!", "Welcome to the community!"), list.rowTexts(R.id.content))
        assertEquals("Thank you!", conversation.getAsJsonArray("messages").last().asJsonObject["content"].asString)
        // After sending, only member "2" has the conversation unread.
        assertEquals(listOf("2"), conversation.getAsJsonArray("unreadBy").map { it.asString })
    }

    @Test
    fun aConversationIsStartedWithAFriendFoundByName() {
        val users = server.state().getAsJsonArray("users")
        // The state is edited in place before sign-in, making users "1" and "3" friends in both
        // directions. add replaces users[2]'s friends property with the parsed array.
        users[0].asJsonObject.getAsJsonArray("friends").add("3")
        users[2].asJsonObject.add("friends", com.google.gson.JsonParser.parseString("""["1"]"""))
        signIn("ada@example.org", "lovelace1815")
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        val create = ConversationCreateFragment()
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, create).commitNow()

        val list = create.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The friends list shows two rows before the search narrows it to one.
        waitUntil { list.childCount == 2 }
        create.requireView().findViewById<EditText>(R.id.fm_search_box).setText("Alan")
        waitUntil { list.childCount == 1 }
        assertEquals(listOf("Alan Turing"), list.rowTexts(R.id.userName))
        list.getChildAt(0).performClick()
        // Selecting the row and then tapping next creates the conversation on the server.
        create.requireView().findViewById<View>(R.id.next_button).performClick()

        val conversations = server.state().getAsJsonArray("conversations")
        // The SEED has one conversation, so a second one means a new conversation was created; its
        // member set is checked at index 1.
        waitUntil { conversations.size() == 2 }
        assertEquals(setOf("1", "3"), conversations[1].asJsonObject.getAsJsonArray("members").map { it.asString }.toSet())
    }
}
