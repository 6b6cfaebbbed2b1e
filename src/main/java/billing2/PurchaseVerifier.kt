/*
 * Sends a purchase to the verify endpoint of a Retrofit-built API and turns HTTP failures into
 * domain errors. verify2 builds the request body, runs the call on the IO scheduler and sends any
 * error through mapError. Only a 400 response has its error body handed to the error factory;
 * other failures pass through unchanged.
 */
package billing2

import com.android.billingclient.api.Purchase
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import verification.VerifyPurchase
import retrofit2.HttpException
import retrofit2.Retrofit
import uk.co.valroro.feature.paywall.data.verify.PurchasesApi
import javax.inject.Inject

internal class PurchaseVerifier @Inject constructor(
    private val retrofit: Retrofit,
    private val requestBodyFactory: VerifyRequest.RequestBodyFactory,
    private val verifyPurchaseErrorFactory: VerifyErrorFactory
) : VerifyPurchase {

    override fun verify2(purchase: Purchase): Completable {
        return retrofit.create(PurchasesApi::class.java)
            .verify(requestBodyFactory.create(purchase))
            .subscribeOn(Schedulers.io())
            .onErrorResumeNext { mapError(it, purchase) }
    }

    private fun mapError(verifyError: Throwable, purchase: Purchase): Completable {
        return Completable.error(
            if (verifyError is HttpException && 400 == verifyError.code()) {
                extractError(verifyError, purchase)
            } else verifyError
        )
    }

    /**
     * Falls back to the original HttpException when there is no response or error body, or when
     * the factory returns null for an unrecognised body.
     */
    private fun extractError(e: HttpException, purchase: Purchase): Throwable {
        return (e.response()
            ?.errorBody()
            ?.charStream()
            ?.let { verifyPurchaseErrorFactory.parseError(purchase, it, e) }
            ?: e)
    }
}
