package app.billingservice

import com.android.billingclient.api.Purchase
import io.reactivex.Completable
import io.reactivex.Single

/** The backend's side of the store: the products that it sells, and the purchases that it verifies. */
interface BillingService {
    /** The store ids of the plans that the paywall offers. */
    fun productIds(): Single<List<String>>

    fun verifyPurchase(purchase: Purchase): Completable
}
