/*
 * Translates Play Billing results into the app's billing error type, keeping the raw response code
 * and debug message in the error text.
 */
package app.billing

import billing.BillingException as BillingError
import billing.BillingException.ErrorCode as Code
import com.android.billingclient.api.BillingClient.BillingResponseCode as BillingResponse
import com.android.billingclient.api.BillingResult

class BillingErrorMapper {

    fun mapBillingResult(billingResult: BillingResult): BillingError {
        // Responses without a dedicated app code, such as ERROR, SERVICE_TIMEOUT,
        // SERVICE_DISCONNECTED or any unlisted value, all collapse to FATAL.
        val code = when (billingResult.responseCode) {
            BillingResponse.OK -> Code.FATAL
            BillingResponse.USER_CANCELED -> Code.USER_CANCELED
            BillingResponse.SERVICE_UNAVAILABLE -> Code.SERVICE_UNAVAILABLE
            BillingResponse.BILLING_UNAVAILABLE -> Code.BILLING_UNAVAILABLE
            BillingResponse.ITEM_UNAVAILABLE -> Code.ITEM_UNAVAILABLE
            BillingResponse.DEVELOPER_ERROR -> Code.DEVELOPER_ERROR
            BillingResponse.ERROR -> Code.FATAL
            BillingResponse.ITEM_ALREADY_OWNED -> Code.ITEM_ALREADY_OWNED
            BillingResponse.ITEM_NOT_OWNED -> Code.ITEM_NOT_OWNED
            BillingResponse.SERVICE_TIMEOUT -> Code.FATAL
            BillingResponse.SERVICE_DISCONNECTED -> Code.FATAL
            BillingResponse.FEATURE_NOT_SUPPORTED -> Code.FEATURE_NOT_SUPPORTED
            else -> Code.FATAL
        }
        // The message records both the mapped code and the library's raw code, so two responses
        // that both became FATAL can still be told apart.
        return BillingError(code, "Received billing error with code=${code}, responseCode=${billingResult.responseCode}, debugMessage=${billingResult.debugMessage}")
    }

    /**
     * Covers failures that carry no BillingResult.
     */
    fun fatalError(message: String) = BillingError(Code.FATAL, message)
}
