package app.billingservice

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Single
import javax.inject.Inject
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** The backend's side of the store: the products that it sells, and the purchases that it verifies. */
class BillingService @Inject constructor(retrofit: Retrofit) {
    private val api = retrofit.create(Api::class.java)

    /** The store ids of the plans that the paywall offers. */
    fun productIds(): Single<List<String>> = api.paywall().map { paywall ->
        paywall.plans.orEmpty().flatMap { it.androidSubscriptions.orEmpty() }.mapNotNull { it.subscriptionId }
    }

    fun verifyPurchase(packageName: String, productId: String?, purchaseToken: String): Completable =
        api.verify(VerifyDto(packageName, productId, purchaseToken))

    private interface Api {
        @GET("/api/v2/paywall")
        fun paywall(): Single<PaywallDto>

        @POST("/api/v1/purchases/android")
        fun verify(@Body request: VerifyDto): Completable
    }

    private class PaywallDto(val plans: List<PlanDto>?) {
        class PlanDto(@SerializedName("android_subscriptions") val androidSubscriptions: List<SubscriptionDto>?)
        class SubscriptionDto(val subscriptionId: String?)
    }

    private class VerifyDto(
        @SerializedName("package_name") val packageName: String,
        @SerializedName("subscription_id") val subscriptionId: String?,
        @SerializedName("token") val token: String
    )
}
