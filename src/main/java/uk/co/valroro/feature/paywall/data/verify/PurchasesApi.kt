/*
 * Declares the Retrofit call that posts a VerifyRequest body and signals only completion or error,
 * with no response value.
 */
package uk.co.valroro.feature.paywall.data.verify

import io.reactivex.Completable
import billing2.VerifyRequest
import retrofit2.http.Body
import retrofit2.http.POST

internal interface PurchasesApi {
    @POST("/api/v1/purchases/android")
    fun verify(
        @Body request: VerifyRequest,
    ): Completable
}
