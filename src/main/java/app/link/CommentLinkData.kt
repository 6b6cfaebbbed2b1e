/*
 * Holds a comment link's title, description, image and url, all non-null.
 */
package app.link

data class CommentLinkData(val title: String, val description: String, val image: String, val url: String)
