/*
 * Collects analytics events sent as work intents, stores each one in a local database and uploads
 * pending events in batches. The first event after an idle period posts a delayed upload on the
 * main looper and sets a shared flag, so events arriving within the next 15 seconds join the same
 * batch instead of scheduling their own. The upload runs through async, builds a packet with app,
 * version, user and OS details, posts it as JSON, and marks the events sent only when the status
 * is below 400. A separate cleanup action removes rows already sent.
 */
package uk.co.valroro.analytics

import android.content.Intent
import androidx.core.app.JobIntentService
import dagger.hilt.android.AndroidEntryPoint
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.account.AccountRepository
import ext.getVersionCode
import com.google.gson.Gson
import java.net.HttpURLConnection
import javax.inject.Inject
import logging.AppLogger
import pg.async
import uk.co.valroro.disciple.core.repository.app.AppRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@AndroidEntryPoint(JobIntentService::class)
class AnalyticsService : Hilt_AnalyticsService() {
    private val dbHelper: AnalyticsDbHelper = AnalyticsDbHelper(this)

    @Inject lateinit var appRepository: AppRepository
    @Inject lateinit var accountRepository: AccountRepository

    private val handler: Handler = Handler(Looper.getMainLooper())
    private var task: Runnable = Runnable {
        AppLogger.log(TAG, "Executing Batch Upload")
        isBatchUploadScheduled = false
        sendEventsInQueue()
    }

    companion object {
        private const val TAG = "AnalyticsService"

        /**
         * 15 × 1000 = 15000 ms; the log divides this by 1000 to print 15.
         */
        private const val BATCH_TIME: Long = 15 * 1000 // Wait 15 seconds
        /**
         * Kept in the companion and marked volatile because enqueue sets it on the work thread
         * while the task clears it on the main thread, and every service instance shares it.
         */
        @Volatile
        private var isBatchUploadScheduled: Boolean = false
    }

    override fun onDestroy() {
        handler.removeCallbacks(task)
        // Cancelling the task without clearing the flag would stop every later enqueue from
        // scheduling an upload; events already stored stay pending for a later batch.
        isBatchUploadScheduled = false
        super.onDestroy()
    }

    override fun onHandleWork(intent: Intent) {
        val action = intent.action
        val event = intent.getParcelableExtra<AnalyticsEvent?>("ARG_EVENT")

        when (action) {
            "ACTION_CLEANUP" -> dbHelper.cleanSentEvents()
            "ACTION_EVENT" -> if (event != null) {
                enqueue(event)
            }
        }
    }

    private fun enqueue(event: AnalyticsEvent) {
        // Insert the event into DB
        val row = dbHelper.addEvent(event)

        // Check if the upload need to be scheduled
        if (!isBatchUploadScheduled) {
            AppLogger.log(TAG, "Scheduling new batch upload in ${BATCH_TIME / 1000} secs")
            isBatchUploadScheduled = true
            handler.postDelayed(task, BATCH_TIME)
        }

        AppLogger.log(TAG, "AnalyticsService Enqueuing eventID: ${event.id}, row: $row")
    }

    private fun sendEventsInQueue() {
        async {
            val baseUrl = appRepository.analyticsUrl()
            val packet = getEventsToSend()

            // A null packet (no application id) or an empty event list sends nothing. A status of
            // 200 or 302 marks the batch sent, while 400 or 500 leaves it pending for the next
            // batch.
            if (packet?.events != null && packet.events.isNotEmpty()) {
                AppLogger.log(TAG, "AnalyticsService Sending events[${packet.events.size}]: ${packet.events}")

                // Serialize data & send network upload
                if (sendNetworkData(baseUrl, Gson().toJson(packet)) < HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Update DB and mark the events of this packet as sent
                    dbHelper.markAllEventsAsSent(packet.events)
                }
            }
        }
    }

    private fun getEventsToSend(): AnalyticsPacket? {
        // Get required properties
        val appId = appRepository.applicationId() ?: ""
        val versionCode = getVersionCode(this).toString()
        val userId = accountRepository.getCurrentAccount()?.id ?: ""
        val osVersion = Build.VERSION.RELEASE
        // Without an application id no packet is built; a missing account only leaves userId
        // empty.
        if (appId.isEmpty()) return null

        // Retrieve Pending Events in DB
        val events: List<AnalyticsEvent> = dbHelper.getPendingEvents()
        return AnalyticsPacket(appId, versionCode, "android", userId, osVersion, events)
    }

    private fun sendNetworkData(url: String, json: String): Int {
        AppLogger.log(TAG, "AnalyticsService Sending data to server $json")

        // Create a new Request
        val body = json.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(url).post(body).build()

        // Send the request & capture response
        return OkHttpClient().newCall(request).execute().use { it.code }
    }
}
