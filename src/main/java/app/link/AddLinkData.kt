/*
 * Carries a link preview's title, description and image, each possibly null.
 */
package app.link

data class AddLinkData(val title: String?,
                       val description: String?,
                       val image: String?)
