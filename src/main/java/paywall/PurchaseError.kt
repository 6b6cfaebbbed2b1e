package paywall

import com.android.billingclient.api.Purchase

/** The backend refused a purchase: why, and which purchase. */
class PurchaseError(val reason: Reason, val purchase: Purchase, cause: Throwable) : Exception(reason.name, cause) {

    enum class Reason { EXCLUSIVE, REQUIRED, INVALID, GOOGLE }

    companion object {
        /** The plan cannot be held together with one that the member has. */
        fun exclusive(purchase: Purchase, cause: Throwable) = PurchaseError(Reason.EXCLUSIVE, purchase, cause)

        /** The plan needs another that the member does not have. */
        fun required(purchase: Purchase, cause: Throwable) = PurchaseError(Reason.REQUIRED, purchase, cause)

        fun invalid(purchase: Purchase, cause: Throwable) = PurchaseError(Reason.INVALID, purchase, cause)

        /** The store would not confirm the purchase. */
        fun google(purchase: Purchase, cause: Throwable) = PurchaseError(Reason.GOOGLE, purchase, cause)
    }
}
