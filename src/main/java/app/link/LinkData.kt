/*
 * Holds a link's title, description, image and url, all non-null.
 */
package app.link

data class LinkData(val title: String, val description: String, val image: String, val url: String)
