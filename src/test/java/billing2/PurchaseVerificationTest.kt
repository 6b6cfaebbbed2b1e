/*
 * Runs VerifyPurchasesRxWorker, built by the application's own WorkerFactory, against a StubServer
 * with a member signed in and a purchase seeded into BillingClient.purchases. runWorker starts the
 * work and idles the main looper until its future is done, then returns the Result. The first test
 * expects success, the purchase recorded under the first user's verifiedPurchases and the store's
 * list emptied. The second gives the same token to the second user beforehand and expects failure,
 * nothing recorded and the purchase left in the list.
 */
package billing2

import testing.signIn
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer
import uk.co.valroro.application.DiscipleApplication
import uk.co.valroro.feature.paywall.data.verify.VerifyPurchasesRxWorker

@RunWith(RobolectricTestRunner::class)
class PurchaseVerificationTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
    }

    @After
    fun tearDown() {
        server.stop()
        // purchases is reached through the class, so it is cleared to keep one test's purchase out
        // of the next.
        BillingClient.purchases.clear()
    }

    @Test
    fun theBackgroundCheckHasTheBackendVerifyEachPurchaseOfTheStore() {
        // The cast gives access to workManagerConfiguration, whose worker factory runWorker uses.
        val app = RuntimeEnvironment.getApplication() as DiscipleApplication
        signIn("ada@example.org", "lovelace1815")
        val purchase = Purchase("""{"productIds":["lippert.yearly"],"purchaseToken":"token-1","packageName":"uk.co.valroro.lippert"}""", "")
        BillingClient.purchases.add(BillingClient.OwnedPurchase(purchase, BillingClient.SkuType.SUBS))

        assertEquals(ListenableWorker.Result.success(), runWorker(app))
        val verified = server.state().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("verifiedPurchases")
        // The whole array is compared, so exactly one verification is expected, with the package
        // name, subscription id and token taken from the purchase.
        assertEquals("""[{"package_name":"uk.co.valroro.lippert","subscription_id":"lippert.yearly","token":"token-1"}]""", verified.toString())
        // Once the backend accepts it, the purchase is gone from the store's list.
        assertTrue(BillingClient.purchases.isEmpty())
    }

    @Test
    fun aPurchaseThatTheBackendRefusesFailsTheCheckAndStaysInTheStore() {
        val app = RuntimeEnvironment.getApplication() as DiscipleApplication
        signIn("ada@example.org", "lovelace1815")
        val theirs = com.google.gson.JsonObject().apply { addProperty("token", "token-2") }
        // Token token-2 is already recorded under the second user, so the backend refuses it for
        // the member signed in here.
        server.state().getAsJsonArray("users")[1].asJsonObject.add("verifiedPurchases", com.google.gson.JsonArray().apply { add(theirs) })
        val purchase = Purchase("""{"productIds":["lippert.yearly"],"purchaseToken":"token-2","packageName":"uk.co.valroro.lippert"}""", "")
        BillingClient.purchases.add(BillingClient.OwnedPurchase(purchase, BillingClient.SkuType.SUBS))

        // the worker has no retry: a refused purchase ends the run as failed
        assertEquals(ListenableWorker.Result.failure(), runWorker(app))
        // Nothing is recorded for the signed-in member.
        assertEquals(null, server.state().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("verifiedPurchases"))
        assertEquals(1, BillingClient.purchases.size)
    }

    private fun runWorker(app: DiscipleApplication): ListenableWorker.Result {
        val worker = TestListenableWorkerBuilder<VerifyPurchasesRxWorker>(app)
            .setWorkerFactory(app.workManagerConfiguration.workerFactory)
            .build()
        // startWork returns a future that completes with the Result once the work's Single
        // finishes.
        val result = worker.startWork()
        // Up to 200 rounds with a 20 ms sleep, about four seconds, idling the main looper so work
        // posted there runs.
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            if (result.isDone) break
            Thread.sleep(20)
        }
        // get() blocks if the loop ran out before the future was done.
        return result.get()
    }
}
