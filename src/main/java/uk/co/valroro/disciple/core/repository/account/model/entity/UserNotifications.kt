package uk.co.valroro.disciple.core.repository.account.model.entity

import com.google.gson.annotations.SerializedName

/** The member's unread posts, counted by wall, and their unread messages. */
class UserNotifications(
    private val walls: Map<String, Int>? = null,
    @SerializedName("messaging_bubble_count") private val messagingBubbleCount: Int = 0
) {
    fun getUnreadPostsCounts(): Map<String, Int>? = walls

    fun getMessagingBubbleCount(): Int = messagingBubbleCount
}
