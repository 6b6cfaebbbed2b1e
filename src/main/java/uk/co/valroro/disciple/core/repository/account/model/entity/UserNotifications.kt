package uk.co.valroro.disciple.core.repository.account.model.entity

import com.google.gson.annotations.SerializedName
import uk.co.valroro.disciple.core.deeplink.UnreadPostCounts

/** The member's unread posts, counted by wall and by group, and their unread messages. */
class UserNotifications(
    private val walls: UnreadPostCounts? = null,
    val groups: UnreadPostCounts? = null,
    @SerializedName("messaging_bubble_count") private val messagingBubbleCount: Int = 0
) {
    fun getUnreadPostsCounts(): Map<String, Int>? = walls?.counts

    fun getMessagingBubbleCount(): Int = messagingBubbleCount
}
