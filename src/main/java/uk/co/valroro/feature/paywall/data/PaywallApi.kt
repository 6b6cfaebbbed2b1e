/*
 * Declares the Retrofit call that fetches paywall data as an Rx Single.
 */
package uk.co.valroro.feature.paywall.data

import io.reactivex.Single
import app.billing.PaywallDto
import retrofit2.http.GET

internal interface PaywallApi {
    @GET("/api/v2/paywall")
    fun getPaywall(): Single<PaywallDto>
}
