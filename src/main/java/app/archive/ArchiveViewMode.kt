package app.archive

/** How a folder shows its items, by the backend's view_type. */
enum class ArchiveViewMode(val value: String) {
    FOLDER("folder"), GALLERY("gallery"), LIST("list"), ARTICLE_LIST("article_list");

    companion object {
        /** An unknown or missing view type shows as a list. */
        fun fromViewType(viewType: String?): ArchiveViewMode = values().firstOrNull { it.value == viewType } ?: LIST
    }
}
