/*
 * Carries the member's notification blocks both ways: the same NotificationBlocksDto goes into the
 * PUT request and comes back in the response, wrapped under notification_blocks.
 */
package uk.co.valroro.disciple.core.service.settings.dto

import com.google.gson.annotations.SerializedName

/** The kinds of push notification that the member has turned off. */
class NotificationBlocksDto(
    @SerializedName("live_stream_start") var liveStreamStartBlocked: Boolean = false,
    @SerializedName("new_message_in_conversation") var newMessageInConversationBlocked: Boolean = false,
    @SerializedName("new_friendship_request") var newFriendshipRequestBlocked: Boolean = false,
    @SerializedName("new_comment_in_user_post") var newCommentInUserPostBlocked: Boolean = false,
    @SerializedName("new_friend_comment_in_user_post") var newFriendCommentInUserPostBlocked: Boolean = false,
    @SerializedName("new_mention") var newMentionBlocked: Boolean = false
)

/**
 * Wraps the blocks under notification_blocks, the same key the response uses.
 */
class NotificationBlocksRequestDto(@SerializedName("notification_blocks") val notificationBlocks: NotificationBlocksDto)

/**
 * A missing notification_blocks key gives every block false, because the default is a new
 * NotificationBlocksDto.
 */
data class NotificationBlocksResponseDto(@SerializedName("notification_blocks") val notificationBlocks: NotificationBlocksDto = NotificationBlocksDto())
