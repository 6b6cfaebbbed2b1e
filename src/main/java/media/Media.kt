package media

/** A file that a comment or post carries, by kind. */
class Media {
    enum class MediaType { Photo, Video, GIF }
}
