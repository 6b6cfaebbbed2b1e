package app.groupmembers2

/** Whose wall a wall screen shows: the feed, a group's or a hashtag's (FEED), the member's own (ACCOUNT), or another member's (FRIEND). */
enum class WallType { FEED, ACCOUNT, FRIEND }
