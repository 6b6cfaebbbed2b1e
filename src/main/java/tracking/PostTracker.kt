package tracking

import javax.inject.Inject
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository

/** What the member does with their notification settings, counted for the analytics. */
class PostTracker @Inject constructor(private val analyticsRepository: AnalyticsRepository) {
    fun trackNotificationSettingsOpened() = analyticsRepository.track("notification_settings_opened", emptyMap())

    fun trackNotificationsEnabledChanged(enabled: Boolean) = analyticsRepository.track("notifications_enabled_changed", mapOf("enabled" to enabled.toString()))
}
