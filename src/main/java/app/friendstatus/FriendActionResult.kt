package app.friendstatus

/** How an action on member [userId] went: failed, with the backend's [message]. */
data class FriendActionResult(val userId: Long, val message: String)
