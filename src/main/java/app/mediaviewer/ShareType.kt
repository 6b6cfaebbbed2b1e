package app.mediaviewer

/** Where a post is shared: Facebook, Twitter, or any app that the member picks. */
enum class ShareType { FACEBOOK, TWITTER, ALL }
