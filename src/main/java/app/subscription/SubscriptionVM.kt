package app.subscription

/** Whether the member has a plan, under the comments' names. */
typealias SubscriptionVM = subscription.SubscriptionViewModel

enum class SubscriptionStatus { SUBSCRIBED, NOT_SUBSCRIBED }
