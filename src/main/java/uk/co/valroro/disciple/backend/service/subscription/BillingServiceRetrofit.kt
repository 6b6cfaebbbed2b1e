package uk.co.valroro.disciple.backend.service.subscription

import retrofit2.Retrofit
import uk.co.valroro.feature.paywall.data.PaywallApi
import uk.co.valroro.feature.paywall.data.verify.PurchasesApi

/** Retrofit's client of the paywall's products and the purchases' verification. */
internal interface BillingServiceRetrofit : PaywallApi, PurchasesApi {
    companion object {
        fun create(retrofit: Retrofit): BillingServiceRetrofit = retrofit.create(BillingServiceRetrofit::class.java)
    }
}
