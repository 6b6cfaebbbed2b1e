package uk.co.valroro.disciple.core.repository.subscription.model.value

/** A purchase that the store made: its product and its token. */
interface IabPurchase {
    val productId: String?
    val purchaseToken: String
}
