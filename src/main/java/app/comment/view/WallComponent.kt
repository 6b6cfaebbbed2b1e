/*
 * Names the optional parts of a wall post that the view can show or hide.
 */
package app.comment.view

enum class WallComponent {
    AUTHOR,
    PARAGRAPH,
    PROCESSING,
    LINKS,
    POLL,
    BUTTON,
    IMAGE_LIST,
    SOCIAL_ACTIONS,
    STICKER,
    NO_COMMENT_ALLOWED
}
