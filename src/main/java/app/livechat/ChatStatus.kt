package app.livechat

/** Where the member stands with a live stream's chat. */
enum class ChatStatus {
    CONNECTING, CONNECTED, CONNECTION_ERROR, FULL, NOT_ALLOWED_FREE_USER, NOT_ALLOWED_PRIVATE_GROUP, STREAM_FINISHED
}
