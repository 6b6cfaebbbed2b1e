package messaging

/** Sends what the member typed in a message entry bar. */
interface MessageInputListener {
    fun sendMessage(messageInputWidgetVM: MessageInputViewModel, content: String)
}
