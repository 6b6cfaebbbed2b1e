package app.music

/** A streaming service that opens a track's link, and the store page of its app. */
enum class MusicServiceLink(val serviceName: String, val marketUrl: String) {
    SPOTIFY("Spotify", "market://details?id=com.spotify.music"),
    APPLE_MUSIC("Apple Music", "market://details?id=com.apple.android.music"),
    OTHER("your music player", "market://search?q=music")
}
