/*
 * Robolectric tests of push messages. Each test broadcasts the message RECEIVE intent, carrying
 * the given extras, to the app's own package. It then drains the main looper so the receiver's
 * work is finished. Finally it reads the notifications that the shadow NotificationManager
 * recorded.
 */
package uk.co.valroro.gcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import app.gcm.PushDeepLink
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uk.co.valroro.activity.StartupActivity
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory

/** J34: a push message from Firebase Cloud Messaging, as the manifest's receiver takes it. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read gives the notifications posted so far, including those from earlier
     * pushes in the same test.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) {
        val message = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        data.forEach { (key, value) -> message.putExtra(key, value) }
        app.sendBroadcast(message)
        // Runs the work the broadcast queued on the main looper, so any notification is posted
        // before the test reads them.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aPushMessageIsNotifiedAndItsTapOpensTheStartWithTheMessagesDeepLink() {
        push("message" to "A new post in Jazz", "type" to "post", "post_id" to "p7")

        val notification = notifications.single()
        assertEquals("A new post in Jazz", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(StartupActivity.EntryPoint::class.java.name, tap.component?.className)
        // The tapped intent must carry the message's data: parsing it back must give the post_id
        // "p7" that was pushed.
        val link = PushDeepLink(DeepLinkArgumentsFactory()).parseArguments(tap)
        assertEquals("p7", link?.root?.get("post_id")?.asString)
    }

    @Test
    fun aMessageWithACollapseKeyIsGroupedAndOneWithoutTextIsNotShown() {
        // A message with no "message" text posts nothing.
        push("type" to "post")
        assertEquals(0, notifications.size)

        push("message" to "Three new posts", "collapse_key" to "posts")
        // The second push yields two notifications in group "posts": the notification itself and
        // its group summary. The next line checks that exactly one of them carries
        // FLAG_GROUP_SUMMARY.
        assertEquals(listOf("posts", "posts"), notifications.map { it.group })
        assertEquals(1, notifications.count { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 })
    }
}
