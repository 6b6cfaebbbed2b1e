/*
 * Tests three things about deep links: how they are typed, which link opens the app, and where the
 * app sends them. DeepLinkArgumentsFactory turns a push bundle or a link string into
 * DeepLinkArguments with a type. Screens act on those arguments through executeDeepLink, or
 * through an Intent whose arguments PushDeepLink attached. A web link goes to the browser and is
 * counted in analytics; a messages link goes to the conversation. Each test gets a seeded
 * StubServer and an emptied JobIntentService enqueuer map.
 */
package uk.co.valroro.disciple.core.deeplink

import android.content.Intent
import android.net.Uri
import android.os.Bundle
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
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer
import testing.closeScreens
import testing.closedAtEnd
import testing.texts
import testing.waitUntil
import uk.co.valroro.activity.MagicLinkEmailActivity
import app.gcm.PushDeepLink
import uk.co.valroro.activity.StartupActivity

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        // JobIntentService keeps the job scheduler of the first app that it served: each test's app gets its own
        (androidx.core.app.JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
    }

    @Test
    fun deepLinksAreTypedByTheFirstPartOfTheirPath() {
        val factory = DeepLinkArgumentsFactory()
        assertEquals(DeepLinkRequestType.LIVE, factory.fromPushNotification(Bundle().apply { putString("link", "/live/42") }).type)
        assertEquals(DeepLinkRequestType.MESSAGES, factory.create("https://lippert.example/messages/7").type)
        assertEquals(DeepLinkRequestType.FRIENDS, factory.create("/friends").type)
        assertEquals(DeepLinkRequestType.HTTP, factory.create("https://example.org/news").type)
        assertEquals(DeepLinkRequestType.UNKNOWN, DeepLinkArguments(JsonObject()).type)
    }

    @Test
    fun aLinkToTheCommunityOpensTheApp() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://lippert.example.org/live/7")).addCategory(Intent.CATEGORY_BROWSABLE)
        // resolveActivity matches against the manifest's intent filters, so this checks that a
        // browsable VIEW link for this host resolves to the launcher.
        assertEquals(StartupActivity.EntryPoint::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)?.activityInfo?.name)
    }

    @Test
    fun aWebLinkFromAHomeScreenOpensInTheBrowserAndIsCounted() {
        // the start loads the community's configuration, which names the analytics address
        val start = Robolectric.buildActivity(StartupActivity.EntryPoint::class.java).setup().closedAtEnd().get()
        // A started screen means the configuration holding the analytics address has been loaded.
        waitUntil { shadowOf(start).peekNextStartedActivity() != null }
        // the sign-in screens stand on the home screens' base, which follows deep links
        val screen = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().closedAtEnd().get()
        screen.executeDeepLink(DeepLinkArgumentsFactory().create("https://example.org/news"))
        ShadowLooper.idleMainLooper()

        // The browser is reached through a VIEW intent that carries the link unchanged.
        val opened: Intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.org/news"), opened.data)
        waitUntil { server.state().has("analytics") }
        // Exactly one batch holding exactly one event is expected, so single() fails if the link
        // was counted twice or batched with anything else.
        val event = server.state().getAsJsonArray("analytics").single().asJsonObject.getAsJsonArray("events").single().asJsonObject
        assertEquals("deep_link_opened", event.get("name").asString)
        assertEquals("https://example.org/news", event.getAsJsonObject("properties").get("link").asString)
    }

    @Test
    fun theStartFollowsAMessagesLinkToTheConversationInTheHomeShell() {
        testing.signIn("ada@example.org", "lovelace1815")
        testing.buyPlan("token-9")
        try {
            val app = RuntimeEnvironment.getApplication()
            // PushDeepLink attaches the arguments to an Intent for the launcher, shaped as a
            // tapped push would arrive.
            val tap = PushDeepLink(DeepLinkArgumentsFactory()).attachArguments(Intent(app, StartupActivity.EntryPoint::class.java), DeepLinkArgumentsFactory().create("/messages/1"))
            val home = testing.openHomeShell(tap).get()
            // the conversation opens in the home shell's navigation, with its messages
            assertTrue(testing.waitFor { true.takeIf { "Welcome to the community!" in home.window.decorView.texts() } } == true)
        } finally {
            // Removes the purchases bought for this test from BillingClient's shared list whether
            // or not the check passed, so the next test starts without a plan.
            com.android.billingclient.api.BillingClient.purchases.clear()
        }
    }
}
