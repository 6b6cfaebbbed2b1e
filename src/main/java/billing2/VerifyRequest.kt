/*
 * Holds the JSON body of a verify call, with Gson field names from SerializedName, and a factory
 * that fills it from a Purchase.
 */
package billing2

import com.android.billingclient.api.Purchase
import com.google.gson.annotations.SerializedName
import javax.inject.Inject

internal class VerifyRequest(
    @SerializedName("package_name") private val packageName: String,
    @SerializedName("subscription_id") private val subscriptionId: String?,
    @SerializedName("token") private val token: String
) {

    class RequestBodyFactory @Inject constructor() {

        fun create(purchase: Purchase): VerifyRequest {
            return VerifyRequest(
                packageName = purchase.packageName,
                subscriptionId = purchase.skus.firstOrNull(),
                token = purchase.purchaseToken
            )
        }
    }
}
