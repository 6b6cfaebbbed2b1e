package app.navigation2

/** A tap on a link in a post or comment: which one, where the link leads, and whether the post is hidden. */
data class NavigationEvent(val id: String, val url: String, val hidden: Boolean)

typealias LinkPostData = NavigationEvent

typealias ExternalLink = NavigationEvent
