/*
 * Loads a Paywall through a PaywallLoader assembled by hand from NetworkModule,
 * StoreBillingClientFactory and the paywall mappers, against a StubServer and the purchase list
 * held by BillingClient. load subscribes with a TestObserver and idles the Robolectric main looper
 * until a value or an error arrives, then requires exactly one value. One test leaves the store
 * without purchases and expects both plans to be offered; the other seeds a yearly purchase and
 * expects that plan to be marked purchased and the paywall closed.
 */
package app.billing

import app.AppConnectivityError
import session.SessionObserver
import android.app.Application
import app.injection.NetworkModule
import app.subscription.Available
import app.subscription.Purchased
import billing.StoreBillingClientFactory
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import java.time.Period
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import paywall.Paywall
import session.LoginDataVault
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PaywallLoadingTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
    }

    @After
    fun tearDown() {
        server.stop()
        // purchases is reached through the class, not an instance, so it outlives the test;
        // clearing it keeps a purchase seeded here out of the next test.
        BillingClient.purchases.clear()
    }

    private fun load(): Paywall {
        val app = RuntimeEnvironment.getApplication() as Application
        val module = NetworkModule()
        val retrofit = module.provideRetrofit(module.provideServerUrl(app), module.provideOkHttpClient(LoginDataVault(app), AppConnectivityError(), SessionObserver()), Gson())
        val base64 = Base64Encoder()
        val loader = PaywallLoader(
            retrofit, StoreBillingClientFactory(app),
            PaywallMapper(app, base64, PaywallMapper.PlanMapper(app, base64), SubscriptionPlanMapper())
        )
        val observer = loader().test()
        // Up to 200 rounds with a 20 ms sleep, about four seconds. Each round idles the main
        // looper so callbacks posted there run, and the loop stops at the first value or error.
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            if (observer.valueCount() + observer.errorCount() > 0) break
            Thread.sleep(20)
        }
        // An error fails here, and single() fails if the loop ran out with no value or if more
        // than one arrived.
        observer.assertNoErrors()
        return observer.values().single()
    }

    @Test
    fun theStoresPlansAreOfferedToAMemberWhoHasBoughtNone() {
        val paywall = load()
        // The plans come in this order, monthly before yearly, each with its billing period.
        assertEquals(listOf("lippert.monthly" to Period.ofMonths(1), "lippert.yearly" to Period.ofYears(1)), paywall.plans.map { it.sku to it.period })
        assertTrue(paywall.plans.all { it.state == Available })
        assertFalse(paywall.isClosed())
    }

    @Test
    fun aPlanBoughtInTheStoreClosesThePaywall() {
        // The Purchase is built from its JSON with an empty signature; its token is what the
        // Purchased state below must carry.
        val purchase = Purchase("""{"productIds":["lippert.yearly"],"purchaseToken":"token-1","packageName":"uk.co.valroro.lippert"}""", "")
        BillingClient.purchases.add(BillingClient.OwnedPurchase(purchase, BillingClient.SkuType.SUBS))
        val paywall = load()
        // Only the yearly plan is expected to change state, to Purchased with that token and
        // auto-renewal on.
        assertEquals(Purchased("token-1", autoRenew = true), paywall.plans.single { it.sku == "lippert.yearly" }.state)
        assertTrue(paywall.isClosed())
    }
}
