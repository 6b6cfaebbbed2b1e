package uk.co.valroro.disciple.core.repository.conversation.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.Relationship

/** A private conversation between the signed-in member and one or more others. */
class Conversation(
    val id: Int,
    val memberships: List<ConversationMembership> = emptyList(),
    @SerializedName("last_message") val lastMessage: ConversationMessage? = null,
    var unread: Boolean = false
) {
    /** The signed-in member's own place in it. */
    val self: ConversationMembership? get() = memberships.firstOrNull { it.user.relationship == Relationship.SELF }

    val others: List<ConversationMembership> get() = memberships.filter { it.user.relationship != Relationship.SELF }

    /** The other member of a conversation between two. */
    val other: ConversationMembership get() = others.first()

    /** The other members' names, as the list and the chat's title show them. */
    val othersText: CharSequence get() = others.joinToString(", ") { it.user.displayName }

    /** A group conversation: more than two members. */
    val isParty: Boolean get() = memberships.size > 2

    fun markAsRead() {
        unread = false
    }
}

class ConversationMembership(val user: Friend)

class ConversationMessage(
    val id: String,
    val author: Friend,
    val content: String,
    @SerializedName("sent_at") private val sentAtText: String
) {
    val sentAt: DateTime get() = DateTime.parse(sentAtText)
}

/** A row of the conversations list: a conversation, or a friend request waiting for an answer. */
sealed class ConversationListItem {
    data class ConversationItem(val conversation: Conversation) : ConversationListItem()
    data class RequestItem(val friendRequest: Friend) : ConversationListItem()
}
