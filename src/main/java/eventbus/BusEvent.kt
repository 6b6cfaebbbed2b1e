package eventbus

/** The events that parts of the app send each other through the [DiscipleEventBus]. */
sealed class BusEvent {
    /** A member joined or left a messaging channel. */
    class Message(val type: BusEventType, val channelId: String?) : BusEvent()

    /** A comment was sent on post [postId] ([isQueued]: it waits to be uploaded). */
    class CommentPosted(val postId: String, val comment: comments.Comment, val isQueued: Boolean = false) : BusEvent()

    /** A comment was edited. */
    class CommentEdited(val comment: comments.Comment) : BusEvent()

    /** How far the comment's upload has got ([visible]: it is on its way). */
    class ProgressEvent2(val visible: Boolean, val progress: Int) : BusEvent()

    /** A post was made on [wall], or its media became ready. */
    class PostCreated(val postId: String, val wall: String) : BusEvent()

    /** A member's request to join a group was answered. */
    class GroupRequestEvent(val action: GroupRequestAction, val groupId: String, val userId: String) : BusEvent()

    /** The member joined group [groupKey], left it, or took back their request to join it. */
    class GroupMembership(val action: MembershipAction, val groupKey: String) : BusEvent()
}

/** How a request to join a group was answered. */
enum class GroupRequestAction { ACCEPT, DECLINE }

/** What the member did about their membership of a group. */
enum class MembershipAction { JOIN, CANCEL, LEAVE }
