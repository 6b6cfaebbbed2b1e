package uk.co.valroro.analytics

import javax.inject.Inject
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository

/** Which list a post was seen in. */
enum class FeedType { group, feed, immersive }

/** The posts' events that the analytics count: a post opened, and its action button tapped where it was shown. */
class AnalyticsEventsFacade @Inject constructor(private val analyticsRepository: AnalyticsRepository) {
    fun postDetailView(postId: String) = analyticsRepository.track("post_detail_view", mapOf("post_id" to postId))

    fun postDetailActionButton(postId: String) = analyticsRepository.track("post_detail_action_button", mapOf("post_id" to postId))

    fun postFeedActionButton(postId: String, feedType: FeedType, groupKey: String?) =
        analyticsRepository.track("post_feed_action_button", mapOf("post_id" to postId, "feed_type" to feedType.name, "group_key" to groupKey.orEmpty()))
}
