package verification

import com.android.billingclient.api.Purchase
import io.reactivex.Completable

/** Has the backend check a purchase and open what it pays for. */
interface VerifyPurchase {
    fun verify2(purchase: Purchase): Completable

    operator fun invoke(purchase: Purchase): Completable = verify2(purchase)
}

/** Checks the member's purchases again in the background, until it is cancelled. */
interface VerifyPurchaseJob {
    fun enqueue()

    fun cancel()

    fun start() = enqueue()
}
