/*
 * Events carried on the relay that BillingDataSource reads. Setup and listener errors become
 * stream errors, PurchasesUpdated feeds purchaseUpdates, and Disconnected is published on
 * recoverable failures.
 */
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * An internal representation of events that can occur inside [BillingDataSource].
 */
sealed class BillingEvent {
    /**
     * Carries the client whose call failed.
     */
    data class Disconnected(val billingClient: BillingClient) : BillingEvent()

    data class Connected(val billingClient: BillingClient) : BillingEvent()

    data class PurchasesUpdateListenerError(val billingResult: BillingResult) : BillingEvent()

    data class PurchasesUpdated(val purchases: List<Purchase>) : BillingEvent()

    data class SetupError(val billingResult: BillingResult) : BillingEvent()
}
