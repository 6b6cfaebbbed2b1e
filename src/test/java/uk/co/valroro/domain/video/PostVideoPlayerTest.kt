package uk.co.valroro.domain.video

import android.view.View
import androidx.media3.ui.PlayerView
import com.android.billingclient.api.BillingClient
import media.MediaWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

@RunWith(RobolectricTestRunner::class)
class PostVideoPlayerTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-22")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    @Test
    fun aPostsVideoOpensInItsPlayerWhereTheMemberLikesThePost() {
        val home = openHomeShell().get()
        // the soundcheck post's video, on the wall
        val video = (1..3).firstNotNullOfOrNull {
            waitFor { home.window.decorView.descendants().filterIsInstance<MediaWidget>().firstOrNull { it.isShown && it.findViewById<View>(R.id.play_image).visibility == View.VISIBLE } }
        }!!
        // a tap before the member's plan check answers asks for a plan (no answer counts as none)
        waitUntil { home.subscriptionRepository.isSubscribed }
        video.findViewById<View>(R.id.widget_media_image).performClick()

        // the player asks the backend where the video plays, and plays it from there
        val player = waitFor { home.findViewById<PlayerView>(R.id.playerView)?.player?.currentMediaItem }
            ?: error("no player: the shell shows ${home.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments}, started ${shadowOf(home).nextStartedActivity}, texts ${home.window.decorView.texts().filter { it.isNotBlank() }.take(12)}")
        assertEquals(server.url() + "media/seed/soundcheck.mp4", player.localConfiguration?.uri.toString())

        // once the post's permissions have come, the like button likes the post
        val screen = home.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment as PostVideoPlayerFragment
        val state = androidx.lifecycle.ViewModelProvider(screen)[PostVideoPlayerViewModel::class.java].state
        waitUntil { state.value?.isSuccess == true }
        home.findViewById<View>(R.id.corner_like_button).performClick()
        val post = server.state().getAsJsonArray("posts").map { it.asJsonObject }.first { it["id"].asInt == 3 }
        waitUntil { post.getAsJsonArray("likes").any { it.asString == "1" } }
        assertEquals(listOf("1"), post.getAsJsonArray("likes").map { it.asString })

        // the tweet button opens Twitter's share page with the post's link
        home.findViewById<View>(R.id.video_share_twitter_button_image).performClick()
        val tweet = waitFor { generateSequence { shadowOf(home).nextStartedActivity }.mapNotNull { it.dataString }.firstOrNull { "twitter.com" in it } }
        assertEquals(true, tweet?.startsWith("https://twitter.com/intent/tweet?url=http"))

        // the player has not been started: back leaves it for the wall
        @Suppress("DEPRECATION") home.onBackPressed()
        waitUntil { home.findViewById<PlayerView>(R.id.playerView) == null }
        assertEquals(null, home.findViewById<PlayerView>(R.id.playerView))
    }
}
