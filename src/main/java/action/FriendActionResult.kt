package action

/** The friends list's name of the friend action's result. */
typealias FriendActionResult = app.friendstatus.FriendActionResult
