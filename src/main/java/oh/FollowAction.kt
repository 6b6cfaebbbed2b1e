package oh

/** What the top bar of a hashtag's wall offers: to follow it, to stop following it, or nothing yet. */
class FollowAction {
    enum class Action { NONE, FOLLOW, UNFOLLOW }
}
