package app.archive

/** What an archive item is, by the backend's file_type. */
enum class ArchiveItemType(val value: String) {
    FOLDER("folder"), VIDEO("video"), AUDIO("audio"), IMAGE("image"), DOCUMENT("document"),
    ARTICLE("article"), LIVE_STREAM("live_stream"), UNKNOWN("unknown");

    companion object {
        /** An unknown or missing type reads as UNKNOWN. */
        fun fromFileType(fileType: String?): ArchiveItemType = values().firstOrNull { it.value == fileType } ?: UNKNOWN
    }
}
