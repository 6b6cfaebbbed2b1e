package app.livestream

/** Why the live stream's player stopped: the stream or artist, the member's connection, or else. */
enum class PlayerError {
    StreamError, UserConnectivity, Other
}
