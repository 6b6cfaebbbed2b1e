package actionbar

/** Whether the top bar shows the community's logo, where it has one, instead of the title. */
enum class ImageMode {
    TITLE, TRY_IMAGE_FIRST
}
