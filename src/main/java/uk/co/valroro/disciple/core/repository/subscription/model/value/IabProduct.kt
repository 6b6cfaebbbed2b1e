package uk.co.valroro.disciple.core.repository.subscription.model.value

/** A product that the store sells: its id, its type (in-app or subscription) and its price. */
interface IabProduct {
    val productId: String?
    val type: String?
    val price: String?
}
