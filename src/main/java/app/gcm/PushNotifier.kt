/*
 * Posts push notifications that reopen the app with deep-link arguments when tapped. Each show
 * method first makes sure the notification channel exists. It then gets a time-based id and a
 * PendingIntent from createPendingIntent, which attaches the arguments through PushDeepLink. That
 * id serves as both the notification id and the request code. showGroupNotification also posts a
 * summary notification for the named group.
 */
package app.gcm

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import uk.co.valroro.activity.StartupActivity
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.lippert.R

class PushNotifier(
    private val context: Application,
    private val pushNotificationDeepLink: PushDeepLink
) {

    /**
     * Created on first use without synchronization, then reused for every post and for channel
     * creation.
     */
    private val notificationManager: Lazy<NotificationManagerCompat> = lazy(LazyThreadSafetyMode.NONE) {
        NotificationManagerCompat.from(context)
    }

    fun showNotification(deepLinkArguments: DeepLinkArguments) {
        createChannel()

        val (notificationId, intent) = createPendingIntent(context, deepLinkArguments)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ref_push_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .setContentTitle(context.getString(R.string.artist_name))
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(deepLinkArguments.message))
                .setContentText(deepLinkArguments.message) // Fallback
                .setContentIntent(intent)

        // Each message gets its own notification because it is posted under the time-based id. Two
        // calls in the same millisecond share an id, so the second call's notification replaces
        // the first one's.
        getNotificationManager().notify(notificationId, builder.build())
    }

    fun showGroupNotification(deepLinkArguments: DeepLinkArguments, group: String) {
        createChannel()

        val (notificationId, intent) = createPendingIntent(context, deepLinkArguments)

        // This is the group's member notification, which carries the tap intent. setNumber
        // receives the same time-based id.
        val summaryNotification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setNumber(notificationId)
                .setSmallIcon(R.drawable.ref_push_notification_icon)
                .setContentTitle(context.getString(R.string.artist_name))
                .setContentText(deepLinkArguments.message)
                .setGroup(group)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build()

        // Generate group id basing on a group name
        val groupNotificationId = group.map { it.toInt() }.reduce(Int::plus)
        // The summary's id is the sum of the group name's character codes. For example, "ab" gives
        // 97 + 98 = 195. Every call with the same group reuses one summary id and updates that
        // summary, and an empty group name makes reduce throw.
        val groupNotification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setNumber(groupNotificationId)
                .setContentTitle(context.getString(R.string.artist_name))
                .setContentText(deepLinkArguments.message)
                .setContentText(deepLinkArguments.message)
                .setSmallIcon(R.drawable.ref_push_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .setGroup(group)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .build()

        // The member is posted before the summary. Calling notify with an id already on screen
        // updates that notification in place.
        getNotificationManager().run {
            notify(notificationId, summaryNotification)
            notify(groupNotificationId, groupNotification)
        }
    }

    private fun getNotificationManager() = notificationManager.value

    private fun createPendingIntent(context: Context, arguments: DeepLinkArguments): Pair<Int, PendingIntent> {
        // Taking the remainder by Integer.MAX_VALUE keeps the id non-negative and within Int range
        // before toInt. For example, 2147483649 ms gives 2.
        val notificationId = (System.currentTimeMillis() % Integer.MAX_VALUE).toInt()

        val intent = Intent(context, StartupActivity.EntryPoint::class.java)
                .let { pushNotificationDeepLink.attachArguments(it, arguments) }
                .also { it.action = notificationId.toString() } // a unique action keeps this intent distinct from earlier ones
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before creating this
        // one. FLAG_IMMUTABLE stops the intent's extras from being changed by whoever fires it.
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        return notificationId to pendingIntent
    }

    /**
     * Runs before every notify so the channel exists on API 26+, where a notification posted to an
     * unregistered channel is not shown. Below API 26 the builder's channel id has no effect.
     */
    private fun createChannel() {
        // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(CHANNEL_ID, name, importance)

            val notificationSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION) // a sound accompanying an event
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION) // the sound is used for a notification
                    .build()
            channel.setSound(notificationSoundUri, audioAttributes)

            channel.lightColor = Color.RED
            channel.enableVibration(true)
            // Android reads this pattern as millisecond durations that alternate and start with a
            // pause: wait 100, vibrate 200, pause 300, and so on.
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            getNotificationManager().createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * Every notification from this class uses this one channel. Settings changed in
         * createChannel take effect only for a channel id not yet registered on the device.
         */
        private const val CHANNEL_ID = "channel-02"
    }
}
