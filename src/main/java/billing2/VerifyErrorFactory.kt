/*
 * Parses a 400 verify response body with Gson into ErrorResponse and maps its error fields to a
 * PurchaseError, passing along the given throwable. The when branches are checked in order, so
 * purchase_id takes priority over subscription, which takes priority over google.
 */
package billing2

import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Reader
import paywall.PurchaseError
import javax.inject.Inject

internal class VerifyErrorFactory @Inject constructor() {

    private val gson = Gson()

    fun parseError(purchase: Purchase, responseReader: Reader, throwable: Throwable): Throwable? {
        val response = gson.fromJson(responseReader, ErrorResponse::class.java)
        // An empty body gives a null response, so every branch fails and null is returned, letting
        // the caller keep its own exception.
        val errors = response?.getErrors()

        return when {
            errors?.getPurchaseId() == "exclusive" -> PurchaseError.exclusive(purchase, throwable)
            errors?.getPurchaseId() == "required" -> PurchaseError.required(purchase, throwable)
            errors?.getSubscription() == "invalid" -> PurchaseError.invalid(purchase, throwable)
            // Any non-null google value selects this branch, whatever its text.
            errors?.getGoogle() != null -> PurchaseError.google(purchase, throwable)
            else -> null
        }
    }

    class ErrorResponse {

        @SerializedName("errors")
        private var errors: ErrorDetails? = null

        fun getErrors() = errors

        class ErrorDetails {

            @SerializedName("purchase_id")
            private var purchaseId: String? = null

            @SerializedName("subscription")
            private var subscription: String? = null

            @SerializedName("google")
            private var google: String? = null

            fun getGoogle() = google

            fun getPurchaseId() = purchaseId

            fun getSubscription() = subscription
        }
    }

}
