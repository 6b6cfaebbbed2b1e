package eventbus

/** The events that parts of the app send each other through the [DiscipleEventBus]. */
sealed class BusEvent {
    /** A member joined or left a messaging channel. */
    class Message(val type: BusEventType, val channelId: String?) : BusEvent()

    /** A post was made on [wall], or its media became ready. */
    class PostCreated(val postId: String, val wall: String) : BusEvent()

    /** A member's request to join a group was answered. */
    class GroupRequestEvent(val action: GroupRequestAction, val groupId: String, val userId: String) : BusEvent()
}

/** How a request to join a group was answered. */
enum class GroupRequestAction { ACCEPT, DECLINE }
