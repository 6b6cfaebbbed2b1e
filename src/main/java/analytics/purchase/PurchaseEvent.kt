/*
 * Turns a billing-library SkuDetails into a purchase event for analytics. PurchaseEventFactory
 * reads the currency code, the price in micros and the product type. An unrecognised currency or
 * an unconvertible price is logged and left null rather than failing. PurchaseEvent carries the
 * price and currency as fields, and toBundle writes the descriptive fields into a Bundle.
 */
package analytics.purchase

import android.os.Bundle
import android.util.Log
import com.android.billingclient.api.SkuDetails
import java.math.BigDecimal
import java.util.Currency
import javax.inject.Inject

/**
 * This class is started for events Facebook analytics
 */
class PurchaseEvent(
    private val productId: String,
    private val productName: String,
    private val purchaseType: PurchaseEventLogger.PurchaseType,
    val price: BigDecimal?,
    val currency: Currency?
) {
    /**
     * Supplies the Bundle that toBundle fills; the default gives a new empty Bundle on every call,
     * so replacing it changes which Bundle receives the keys.
     */
    var bundleProvider: () -> Bundle = { Bundle() }

    /**
     * Writes only type, name and id; price and currency stay out of the Bundle and are read from
     * the fields separately.
     */
    fun toBundle(): Bundle {
        return bundleProvider.invoke().apply {
            putString("product_type", purchaseType.toString())
            putString("product_name", productName)
            putString("product_id", productId)
        }
    }

    public class PurchaseEventFactory @Inject constructor() {
        fun create(skuDetails: SkuDetails) : PurchaseEvent {

            val currencyCode = skuDetails.priceCurrencyCode
            val currency: Currency? = try {
                // An unknown code such as an invented three-letter string throws, which is caught
                // below so the event is still built with a null currency.
                Currency.getInstance(currencyCode)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Can not recognise currency", e)
                null
            }

            var price : BigDecimal? = null
            try {
                // priceAmountMicros is divided by 1000000, so 4990000 gives about 4.99; a value that won't parse
                // is logged and leaves price null.
                price = BigDecimal(skuDetails.priceAmountMicros.toDouble() / 1000000)
            } catch (e: NumberFormatException) {
                Log.e(TAG, "Cant convert: ${skuDetails.priceAmountMicros} to Double.", e)
            }

            // Only the exact string "subs" gives SUBSCRIPTION; "inapp", or any other value, falls
            // to PRODUCT.
            val purchaseType = when (skuDetails.type) {
                "subs" -> PurchaseEventLogger.PurchaseType.SUBSCRIPTION
                else -> PurchaseEventLogger.PurchaseType.PRODUCT
            }

            // The sku is used as both product id and product name, so both Bundle entries carry
            // the same string.
            return PurchaseEvent(
                productId = skuDetails.sku,
                productName = skuDetails.sku,
                purchaseType = purchaseType,
                price = price,
                currency = currency)
        }

        companion object {
            private const val TAG = "PurchaseEventFactory"
        }
    }
}
