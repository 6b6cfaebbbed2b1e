package app.billingservice

import billing2.VerifyRequest
import com.android.billingclient.api.Purchase
import io.reactivex.Completable
import io.reactivex.Single
import javax.inject.Inject
import retrofit2.Retrofit
import uk.co.valroro.feature.paywall.data.PaywallApi
import uk.co.valroro.feature.paywall.data.verify.PurchasesApi

/**
 * The backend's side of the store, through the paywall's own calls: the products that it sells,
 * and the purchases that it verifies.
 */
class BillingService @Inject constructor(retrofit: Retrofit) {
    private val paywallApi = retrofit.create(PaywallApi::class.java)
    private val purchasesApi = retrofit.create(PurchasesApi::class.java)
    private val requestBodyFactory = VerifyRequest.RequestBodyFactory()

    /** The store ids of the plans that the paywall offers. */
    fun productIds(): Single<List<String>> = paywallApi.getPaywall().map { it.skus }

    fun verifyPurchase(purchase: Purchase): Completable = purchasesApi.verify(requestBodyFactory.create(purchase))
}
