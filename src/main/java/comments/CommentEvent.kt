package comments

import app.billing.domain.AccountSource

/** What a post's or comment's action asks of the screen that shows it. */
sealed class CommentEvent {
    /** The member needs a plan: the screen offers the paywall, and [onConfirm] runs once a plan is bought. */
    open class Confirm(val onConfirm: () -> Unit) : CommentEvent()

    /** As [Confirm], for content that one of [paywalls] opens; [onUnlocked] runs once one is bought. */
    class Highlight(val paywalls: List<AccountSource>, val onUnlocked: () -> Unit) : Confirm(onUnlocked), ShowPaywall {
        val plans: List<AccountSource> get() = paywalls
        override val sources: List<AccountSource> get() = paywalls
        override val onPurchased: () -> Unit get() = onUnlocked
    }

    /** The comment composer's name for [Highlight]. */
    interface ShowPaywall {
        val sources: List<AccountSource>
        val onPurchased: () -> Unit
    }

    /** The member must confirm their email address first. */
    object ConfirmEmail : CommentEvent()

    /** No plan can be bought here: the screen says that the subscription is unavailable. */
    object Other : CommentEvent()

    /** The action was given up: the screen closes what it opened for it. */
    object Cancel : CommentEvent()

    /** The names that the posts' and comments' actions give [Highlight]. */
    companion object {
        fun SubscribeRequired(plans: List<AccountSource>, onConfirm: () -> Unit) = Highlight(plans, onConfirm)
        fun Subscribe(plans: List<AccountSource>, onConfirm: () -> Unit) = Highlight(plans, onConfirm)
    }
}
