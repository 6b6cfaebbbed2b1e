package eventbus

/** What a member did on a messaging channel. */
enum class BusEventType {
    JOIN, LEAVE
}
