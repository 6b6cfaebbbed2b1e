package imageloader

/** How a picture is drawn: as it is, or cut to a circle. */
enum class ImageLoadMode { PLAIN, CIRCLE }
