package subscription

/** What the posts' and comments' actions ask of the screen about plans, once each. */
typealias SubscriptionEvent = events.Event<comments.CommentEvent>
