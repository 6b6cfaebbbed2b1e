package comments

import app.billing.domain.AccountSource

/** What a post's or comment's action asks of the screen that shows it. */
sealed class CommentEvent {
    /** The member needs a plan: the screen offers the paywall, and [onConfirm] runs once a plan is bought. */
    open class Confirm(val onConfirm: () -> Unit) : CommentEvent()

    /** As [Confirm], for content that one of [plans] opens. */
    class SubscribeRequired(val plans: List<AccountSource>, onConfirm: () -> Unit) : Confirm(onConfirm)

    /** The action was given up: the screen closes what it opened for it. */
    object Cancel : CommentEvent()
}
