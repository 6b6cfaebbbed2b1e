/*
 * Classifies BillingResult response codes for the data source's branching.
 */
package billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

/**
 * Whether the billing service timed out or was disconnected.
 */
internal fun BillingResult.isRecoverableError(): Boolean =
    when (responseCode) {
        // Only these two codes count as recoverable; callers then emit Disconnected and retry
        // instead of failing.
        BillingResponseCode.SERVICE_TIMEOUT,
        BillingResponseCode.SERVICE_DISCONNECTED,
        -> true

        else -> false
    }

internal fun BillingResult.isOk(): Boolean =
    when (responseCode) {
        BillingResponseCode.OK -> true
        else -> false
    }
