package app.subscription

/** Where the member stands with a plan. */
sealed class PurchaseState

/** Bought, with the purchase's token; [autoRenew] while the subscription renews itself. */
data class Purchased(val purchaseToken: String, val autoRenew: Boolean) : PurchaseState()

/** Offered as a trial. */
data class Trial(val isActive: Boolean) : PurchaseState()

/** Can be bought. */
object Available : PurchaseState()

/** Cannot be bought by this member. */
object Unavailable : PurchaseState()
