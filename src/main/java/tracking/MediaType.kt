package tracking

import javax.inject.Inject
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository

/**
 * What the member does on the content screens, counted for the analytics; the notification centre's
 * events carry the session of the screen that they happened on.
 */
class MediaType @Inject constructor(private val analyticsRepository: AnalyticsRepository) {
    fun trackScreenShown(sessionId: String) = track("notification_centre_shown", sessionId)
    fun trackScreenHidden(sessionId: String) = track("notification_centre_hidden", sessionId)
    fun trackHeaderShown(sessionId: String) = track("notification_prompt_shown", sessionId)
    fun trackScreenLoad(sessionId: String) = track("notification_centre_loaded", sessionId)
    fun trackClearAll(sessionId: String) = track("notification_centre_cleared", sessionId)

    /** A members card's list opened, or one of its members' avatars tapped, on a screen, from a kind of wall. */
    fun trackMembersClick(source: Source, screen: Screen) = analyticsRepository.track("members_card_opened", mapOf("source" to source.name, "screen" to screen.name))
    fun trackAvatarClick(source: Source, screen: Screen) = analyticsRepository.track("members_card_avatar_tapped", mapOf("source" to source.name, "screen" to screen.name))

    /** A post's video started, played to its end, or left after [seconds] (YouTube's videos counted apart). */
    fun trackVideoStarted(postId: Long, videoId: Long, mediaId: Long, isYoutubeVideo: Boolean) = trackVideo("video_started", postId, videoId, isYoutubeVideo)
    fun trackVideoCompleted(postId: Long, videoId: Long, mediaId: Long, isYoutubeVideo: Boolean) = trackVideo("video_completed", postId, videoId, isYoutubeVideo)
    fun trackVideoProgress(postId: Long, videoId: Long, mediaId: Long, isYoutubeVideo: Boolean, seconds: Long) =
        trackVideo("video_progress", postId, videoId, isYoutubeVideo, "seconds" to seconds.toString())

    private fun trackVideo(name: String, postId: Long, videoId: Long, youtube: Boolean, vararg more: Pair<String, String>) =
        analyticsRepository.track(name, mapOf("post_id" to postId.toString(), "video_id" to videoId.toString(), "youtube" to youtube.toString(), *more))

    /** An archive folder or item opened. */
    fun trackView(itemId: String) = analyticsRepository.track("archive_item_viewed", mapOf("item_id" to itemId))

    enum class Source { ACTIVITY_FEED, GROUP }
    enum class Screen { FEED }

    private fun track(name: String, sessionId: String) = analyticsRepository.track(name, mapOf("session_id" to sessionId))

    /** The search: opened, and what the member opened from its results for their query. */
    fun trackOpen(sessionId: String) = track("search_opened", sessionId)
    fun trackPostClick(sessionId: String, itemId: String, query: String) = analyticsRepository.track("search_item_opened", mapOf("session_id" to sessionId, "item_id" to itemId, "query" to query))
    fun trackHashtagClick(sessionId: String, query: String, hashtag: String) = analyticsRepository.track("search_hashtag_opened", mapOf("session_id" to sessionId, "query" to query, "hashtag" to hashtag))
    fun trackFriendClick(sessionId: String, userId: String, query: String) = analyticsRepository.track("search_member_opened", mapOf("session_id" to sessionId, "user_id" to userId, "query" to query))
    fun trackShowMembers(sessionId: String, query: String, page: String) = analyticsRepository.track("search_members_shown", mapOf("session_id" to sessionId, "query" to query, "page" to page))
    fun trackShowGroups(sessionId: String, query: String, page: String) = analyticsRepository.track("search_articles_shown", mapOf("session_id" to sessionId, "query" to query, "page" to page))
}
