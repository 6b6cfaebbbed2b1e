package tracking

import javax.inject.Inject
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository

/** What the member does with their notification settings and on a group's information, counted for the analytics. */
class PostTracker @Inject constructor(private val analyticsRepository: AnalyticsRepository) {
    fun trackNotificationSettingsOpened() = analyticsRepository.track("notification_settings_opened", emptyMap())

    fun trackNotificationsEnabledChanged(enabled: Boolean) = analyticsRepository.track("notifications_enabled_changed", mapOf("enabled" to enabled.toString()))

    /** A tap on a row of [source]'s screen, asking for [action]. */
    fun trackTap(source: Source, action: Action) = analyticsRepository.track("tap", mapOf("source" to source.name.lowercase(), "action" to action.name.lowercase()))

    /** A tap on an avatar of [source]'s screen, asking for [action]. */
    fun trackClick(source: Source, action: Action) = analyticsRepository.track("click", mapOf("source" to source.name.lowercase(), "action" to action.name.lowercase()))

    /** A member opened from the members' search, for their query. */
    fun trackMemberSearchResultClicked(sessionId: String, userId: String, query: String) =
        analyticsRepository.track("search_member_opened", mapOf("session_id" to sessionId, "user_id" to userId, "query" to query))

    enum class Source { GROUP }

    enum class Action { MORE_INFO }
}
