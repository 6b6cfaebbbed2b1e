package uk.co.valroro.disciple.core.service.subscription.dto

/** The single items (products) that the member has bought, by name. */
class OwnedProductsDto(val products: List<String>? = null) {
    operator fun contains(productName: String): Boolean = products.orEmpty().contains(productName)
}
