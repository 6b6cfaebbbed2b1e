/*
 * Checks that events handed to AnalyticsService are kept and then uploaded to the StubServer as a
 * single batch. The launcher runs first so that the configuration naming the analytics address is
 * loaded. Then onHandleWork is called directly, through reflection, for two events. Finally the
 * main looper is advanced and the server's recorded analytics are read back.
 */
package uk.co.valroro.analytics

import testing.closeScreens
import testing.closedAtEnd
import testing.waitUntil
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer
import uk.co.valroro.activity.StartupActivity
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsUploadTest {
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


    @Test
    fun eventsAreKeptAndUploadedInOneBatchToTheConfiguredAddress() {
        // the start loads the community's configuration, which names the analytics address
        val start = Robolectric.buildActivity(StartupActivity.EntryPoint::class.java).setup().closedAtEnd().get()
        // Any started screen shows that the launcher has got past loading the configuration.
        waitUntil { shadowOf(start).peekNextStartedActivity() != null }

        val service = Robolectric.buildService(AnalyticsService::class.java).create().get()
        // onHandleWork is not public, so it is made accessible and invoked directly, with no job
        // scheduler in between.
        val handleWork = AnalyticsService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        for (link in listOf("/live/1", "/friends")) {
            val event = AnalyticsEvent(link, "deep_link_opened", 0L, mapOf("link" to link))
            handleWork.invoke(service, Intent("ACTION_EVENT").putExtra("ARG_EVENT", event))
        }
        // Moves the main looper's clock forward 15 seconds, so work posted for later on it runs.
        // Both events must then arrive in one batch, in the order sent.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        waitUntil { server.state().has("analytics") }

        val batch = server.state().getAsJsonArray("analytics").single().asJsonObject
        assertEquals("Lippert", batch.get("app_id").asString)
        assertEquals(listOf("/live/1", "/friends"), batch.getAsJsonArray("events").map { it.asJsonObject.get("id").asString })
    }
}
