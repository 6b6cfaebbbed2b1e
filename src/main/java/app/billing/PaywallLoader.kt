/*
 * Builds a Paywall by fetching paywall and startup data over Retrofit in parallel, then asking the
 * billing client for SKU details of the paywall's SKUs and for existing subscription purchases,
 * and passing all four results to PaywallMapper. invoke creates a fresh billing client on each
 * call, checks subscription support before any network work, and releases the client and factory
 * when the stream succeeds, fails or is disposed.
 */
package app.billing

import billing.BillingClient
import billing.BillingException
import paywall.GetPaywall
import paywall.Paywall
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import uk.co.valroro.feature.paywall.data.PaywallApi
import uk.co.valroro.feature.paywall.data.startup.StartupApi
import javax.inject.Inject

class PaywallLoader @Inject constructor(
    private val retrofit: Retrofit,
    private val billingClientFactory: BillingClient.BillingClientFactory,
    private val paywallMapper: PaywallMapper
) : GetPaywall {

    fun fetchPaywall(billingClient: BillingClient): Single<Paywall> {
        val paywallApi = retrofit.create(PaywallApi::class.java)
        val startupApi = retrofit.create(StartupApi::class.java)
        val paywallSource = paywallApi.getPaywall().subscribeOn(Schedulers.io())
        val startupSource = startupApi.getStartup().subscribeOn(Schedulers.io())
        // zip waits for both requests, so if either fails the combined Single fails and no billing
        // query is made.
        val combinedSource = Singles.zip(paywallSource, startupSource) { paywallDto, startupDto ->
            paywallDto to startupDto
        }
        return combinedSource
            .subscribeOn(Schedulers.io())
            .flatMap { (paywallDto, startupDto) ->
                val skuDetailsParams = SkuDetailsParams.newBuilder().setType("subs").setSkusList(paywallDto.skus).build()
                // SKU details are queried before purchases, and buildPaywall runs only when both
                // queries succeed.
                billingClient.querySkuDetails(skuDetailsParams).flatMap { skuDetailList ->
                    billingClient.queryPurchases("subs").map { purchases ->
                        paywallMapper.buildPaywall(paywallDto, skuDetailList, startupDto, purchases)
                    }
                }
            }
    }


    override fun invoke(): Single<Paywall> {
        val billingClient = billingClientFactory.create()
        return billingClient.isFeatureSupported("subscriptions")
            .flatMap { supported ->
                if (supported) {
                    fetchPaywall(billingClient)
                } else {
                    // An unsupported feature ends the stream with an error, which still reaches
                    // the doOnError release below.
                    Single.error(BillingException("Billing feature subscriptions not supported"))
                }
            }
            .doOnDispose {
                release(billingClient)
            }
            .doOnSuccess { paywall ->
                release(billingClient)
            }
            .doOnError { error ->
                release(billingClient)
            }
    }

    /**
     * Closes both the client and its factory, and is reached from each way invoke's stream can
     * end.
     */
    fun release(billingClient: BillingClient) {
        billingClient.close()
        billingClientFactory.close()
    }
}
