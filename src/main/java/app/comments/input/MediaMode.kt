/*
 * Two media kinds, GIF and IMAGES, with no behaviour of their own.
 */
package app.comments.input

enum class MediaMode { GIF, IMAGES }
