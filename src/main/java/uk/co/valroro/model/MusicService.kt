package uk.co.valroro.model

/** The streaming service that a member prefers; stored by its ordinal and its name. */
enum class MusicService(val serviceName: String) {
    SPOTIFY("spotify"), APPLE_MUSIC("apple_music"), OTHER("other");

    fun getName(): String = serviceName
}
