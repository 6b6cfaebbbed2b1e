package uk.co.valroro.disciple.core.repository.analytics

import android.app.Application
import android.content.Intent
import androidx.core.app.JobIntentService
import java.util.UUID
import javax.inject.Inject
import uk.co.valroro.analytics.AnalyticsEvent
import analytics.Analytics
import uk.co.valroro.analytics.AnalyticsService

/** Hands each event to the analytics service, which keeps it and uploads it in a batch. */
class AnalyticsRepositoryImpl @Inject constructor(private val application: Application) : AnalyticsRepository {
    init {
        // the screens that report events without an injected repository report them here
        Analytics.attach(this)
    }

    override fun trackDeepLink(link: String?, type: String) =
        track("deep_link_opened", mapOf("link" to link.orEmpty(), "type" to type))

    override fun track(name: String, properties: Map<String, String>) {
        val event = AnalyticsEvent(UUID.randomUUID().toString(), name, System.currentTimeMillis(), properties)
        JobIntentService.enqueueWork(
            application, AnalyticsService::class.java, JOB_ID,
            Intent(ACTION_EVENT).putExtra(ARG_EVENT, event)
        )
    }

    private companion object {
        const val JOB_ID = 4100
        const val ACTION_EVENT = "ACTION_EVENT"
        const val ARG_EVENT = "ARG_EVENT"
    }
}
