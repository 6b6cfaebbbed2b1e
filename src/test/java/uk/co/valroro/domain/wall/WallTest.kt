/*
 * Tests the wall fragment under Robolectric against a seeded stub backend: the feed, a group's
 * wall, a hashtag's wall and the email-digest prompt. open() hosts the fragment in an activity
 * with the given arguments and returns its list, and texts() reads one view's text from each
 * laid-out row. Tests first wait for content and an exact item count, because posts, cards and
 * group data arrive asynchronously. They then scroll to the top or to a target item, so that the
 * rows being checked are laid out.
 */
package uk.co.valroro.domain.wall

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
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
class WallTest {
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
     * Only attached children are read; a row without a view of that id is skipped, so the results
     * follow list order among the rows on screen.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /** The wall on a home screen, as the home shell's first tab shows it (the feed, with no arguments). */
    private fun open(arguments: android.os.Bundle? = null): RecyclerView {
        // The activity hosts the fragment; closedAtEnd is applied so the activity is included in
        // the screens closed in tearDown.
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        // Null arguments open the feed.
        val wall = WallFragmentV2.EntryPoint().apply { this.arguments = arguments }
        // commitNow makes requireView usable on the next line.
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, wall).commitNow()
        return wall.requireView().findViewById(R.id.recycler)
    }

    @Test
    fun theFeedShowsItsCardsAboveItsPostsTheNewestFirst() {
        val list = open()
        // Waiting for both post text and the full count of six items ensures the cards and the
        // posts have all arrived.
        waitUntil { list.texts(R.id.wall_paragraph_widget).isNotEmpty() && list.adapter!!.itemCount == 6 }
        // the e-mail digest, the invitation and the community's new members (they come with the feed's group, above the posts), then the posts of every wall
        list.scrollToPosition(0)
        // After the scroll, the rows at the top need a layout pass before their texts can be read.
        waitUntil { list.texts(R.id.invite_member_action_button).isNotEmpty() }
        assertEquals(listOf("Invite members"), list.texts(R.id.invite_member_action_button))
        // These positions hold only with the list scrolled to 0: child 0 is the digest card and
        // child 2 the new-members card.
        assertEquals("Stay in touch", list.getChildAt(0).findViewById<TextView>(R.id.email_title).text.toString())
        assertEquals("3 new members", list.getChildAt(2).findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Soundcheck photos coming soon", list.texts(R.id.wall_paragraph_widget).first())
        assertEquals("Alan Turing", list.texts(R.id.post_fan_name).first())
        assertEquals(6, list.adapter!!.itemCount)
    }

    @Test
    fun aGroupsWallShowsItsPostsAndItsRequestsToJoin() {
        // Opened by the group's key, as the group's own wall.
        val list = open(WallFragmentV2.groupKeyWallArgs("backstage"))
        waitUntil { list.texts(R.id.wall_paragraph_widget).isNotEmpty() && list.adapter!!.itemCount == 3 }
        list.scrollToPosition(0)
        // The group's card and the join-request row are plain TextViews, which marks that both are
        // laid out.
        waitUntil { list.getChildAt(0) is TextView && list.getChildAt(1) is TextView }
        // the group's card, and for its admin who asks to join, above the group's only post
        assertEquals("Backstage · 2 members", (list.getChildAt(0) as TextView).text.toString())
        assertEquals("1 request to join the group", (list.getChildAt(1) as TextView).text.toString())
        assertEquals(listOf("Soundcheck photos coming soon"), list.texts(R.id.wall_paragraph_widget))
    }

    @Test
    fun aGroupsWallShowsNoRequestsToJoinToAMemberWhoDoesNotRunIt() {
        signIn("alan@example.org", "turing1912")
        val list = open(WallFragmentV2.groupKeyWallArgs("backstage"))
        // For a member who does not run the group, two items are expected: the group's card and
        // its post.
        waitUntil { list.texts(R.id.wall_paragraph_widget).isNotEmpty() && list.adapter!!.itemCount == 2 }
        // what the wall loads for its admin would have come by now
        repeat(50) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        list.scrollToPosition(0)
        assertEquals("Backstage · 2 members", (list.getChildAt(0) as TextView).text.toString())
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun aHashtagsWallShowsThePostsThatCarryIt() {
        val list = open(WallFragmentV2.groupKeyWallArgs("#everyone"))
        waitUntil { list.texts(R.id.wall_paragraph_widget).isNotEmpty() }
        assertEquals(listOf("Hello #everyone, the tour starts in May"), list.texts(R.id.wall_paragraph_widget))
        // Only the one post carrying the hashtag is listed, with no cards above it.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun theFeedAsksForTheEmailDigestAndKeepsTheAnswer() {
        open()
        // Opening the feed alone raises the digest prompt.
        val dialog = testing.waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }!!
        // the dialog's builder shows the message in its title slot
        assertEquals("Get the community's news by e-mail.", dialog.findViewById<TextView>(R.id.titleView).text.toString())
        // The action button accepts the prompt, which is sent to the backend.
        dialog.findViewById<android.view.View>(R.id.actionButton).performClick()

        val ada = server.state().getAsJsonArray("users")[0].asJsonObject
        // Both the object and its key must exist before reading, since the preference is added to
        // the stored user only after the answer.
        waitUntil { ada.has("marketingPreferences") && ada.getAsJsonObject("marketingPreferences").has("newsletterProduction") }
        assertEquals(true, ada.getAsJsonObject("marketingPreferences")["newsletterProduction"].asBoolean)
    }

    @Test
    fun theOneFeedOpenedWithItsGroupShowsTheCommunitysGroups() {
        // as the menu's one-feed section opens it: with a group built as the activity feed's
        val list = open(WallFragmentV2.groupWallArgs(uk.co.valroro.disciple.core.kernel.model.entity.Group(id = "", isActivityFeed = true)))
        val rows = list.adapter as uk.co.valroro.domain.wall.adapter.WallEndlessList
        // indexOfFirst gives -1 until the item has loaded, and the takeIf makes waitFor try again.
        val position = testing.waitFor { rows.items.indexOfFirst { it is tn.WallWidget.GroupList }.takeIf { it >= 0 } }!!
        list.scrollToPosition(position)
        val card = testing.waitFor { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it is qr.GroupListWidget } as? android.view.ViewGroup }!!
        // the groups but the feed's own, then the way to all of them
        assertEquals(listOf("Backstage", "Listening Club", "All groups"), (0 until card.childCount).map { (card.getChildAt(it) as TextView).text.toString() })
    }
}
