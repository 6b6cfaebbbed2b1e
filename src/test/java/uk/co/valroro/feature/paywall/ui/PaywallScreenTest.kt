/*
 * Exercises the paywall against a StubServer and BillingClient, whose purchases list the
 * subscriptions already owned and whose sheetPurchases map a product id to what the store's
 * purchase sheet returns. Each test signs in through the repository that signIn fetches from Hilt,
 * then opens PaywallActivity through its PurchaseResultContract and waits for the plans when a
 * purchase is attempted. The tests cover a cancelled purchase, logging out, deleting the account,
 * a purchase the server verifies, one it refuses, and a plan already held in the store. tearDown
 * clears both billing collections so that no purchase carries into the next test.
 */
package uk.co.valroro.feature.paywall.ui

import testing.closeScreens
import testing.closedAtEnd
import testing.waitUntil
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.EntryPoints
import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.LoginDataVault
import uk.co.valroro.activity.StartupActivity
import stubserver.StubServer
import uk.co.valroro.domain.account.OnBoardingEditAccountView
import uk.co.valroro.lippert.R
import paywall.PaywallNavigator

@RunWith(RobolectricTestRunner::class)
class PaywallScreenTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
        BillingClient.sheetPurchases.clear()
    }


    /**
     * The repository comes from Hilt's entry point on the application; the login call blocks, and
     * the repository is returned so that tests can check the current account later.
     */
    private fun signIn() = EntryPoints.get(RuntimeEnvironment.getApplication(), OnBoardingEditAccountView.Dependencies::class.java)
        .accountRepository.also { it.login("ada@example.org", "lovelace1815").blockingFirst() }

    private fun openPaywall(): PaywallActivity.EntryPoint {
        // The empty set is the contract's input for opening the paywall.
        val intent = PaywallActivity.PurchaseResultContract().createIntent(RuntimeEnvironment.getApplication(), emptySet())
        return Robolectric.buildActivity(PaywallActivity.EntryPoint::class.java, intent).setup().closedAtEnd().get()
    }

    /** The paywall, once its plans are listed. */
    private fun openPaywallWithPlans() = openPaywall().also { activity ->
        val plans = activity.findViewById<RecyclerView>(R.id.singleTierView)
        // Plans load asynchronously; an adapter that is null or empty counts as zero.
        waitUntil { (plans.adapter?.itemCount ?: 0) > 0 }
    }

    @Test
    fun thePaywallListsTheStandInsPlansAndACancelledPurchaseLeavesItOpen() {
        signIn()
        val activity = openPaywallWithPlans()
        val plans = activity.findViewById<RecyclerView>(R.id.singleTierView)
        assertEquals("Join the community", activity.findViewById<TextView>(R.id.headerTitle).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.singleTier).visibility)
        // one plan in two periods: the list offers both, the first chosen
        assertEquals(2, plans.adapter?.itemCount)

        // the store's sheet is closed without a purchase: the paywall stays, with no error
        activity.findViewById<View>(R.id.buySingleTier).performClick()
        waitUntil { false }
        assertEquals(false, activity.isFinishing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorState).visibility)
        // The hosted fragment having no child fragments shows that no dialog opened after the
        // cancel.
        assertEquals(emptyList<Any>(), activity.supportFragmentManager.fragments.single().childFragmentManager.fragments)
    }

    @Test
    fun loggingOutFromThePaywallForgetsTheMemberAndStartsOver() {
        val app = RuntimeEnvironment.getApplication()
        val accounts = signIn()
        val activity = openPaywall()
        val logOut = activity.findViewById<View>(R.id.logOut)
        waitUntil { logOut.isShown }

        logOut.performClick()
        waitUntil { activity.isFinishing }
        assertEquals(null, accounts.getCurrentAccount())
        // Besides the in-memory account, the stored login data must be gone too.
        assertEquals(null, LoginDataVault(app).load())
        assertEquals(StartupActivity.EntryPoint::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun deletingTheAccountFromThePaywallRemovesItAndStartsOver() {
        val accounts = signIn()
        val activity = openPaywall()
        val deleteAccount = activity.findViewById<View>(R.id.deleteAccount)
        waitUntil { deleteAccount.isShown }

        deleteAccount.performClick()
        waitUntil { activity.findViewById<View>(R.id.delete_account_button)?.isShown == true }
        activity.findViewById<View>(R.id.delete_account_button).performClick()
        var next: android.content.Intent? = null
        // The lambda assigns next on each poll, so the started intent is kept once it appears.
        waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        // The server no longer lists any user with the signed-in member's email.
        assertEquals(false, server.state().getAsJsonArray("users").any { it.asJsonObject["email"].asString == "ada@example.org" })
        assertEquals(null, accounts.getCurrentAccount())
        assertEquals(StartupActivity.EntryPoint::class.java.name, next?.component?.className)
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun aPlanBoughtInTheStoreIsVerifiedAndThePaywallReturnsItsToken() {
        signIn()
        // The purchase JSON gives the product id and token, with an empty signature; registering
        // it under the product id makes the sheet return it.
        val purchase = Purchase("""{"productIds":["lippert.monthly"],"purchaseToken":"token-3","packageName":"uk.co.valroro.lippert"}""", "")
        BillingClient.sheetPurchases["lippert.monthly"] = purchase
        val activity = openPaywallWithPlans()

        activity.findViewById<View>(R.id.buySingleTier).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(
            PaywallNavigator.PurchaseResult.PurchaseSuccess("token-3"),
            PaywallActivity.PurchaseResultContract().parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        )
        val verified = server.state().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("verifiedPurchases")
        assertEquals(1, verified.size())
    }

    @Test
    fun aPurchaseThatTheServerRefusesIsShownAsAnErrorAndReturned() {
        val app = RuntimeEnvironment.getApplication()
        signIn()
        // another member's purchase: the server refuses it as exclusive
        val theirs = com.google.gson.JsonObject().apply { addProperty("token", "token-9") }
        // Giving token-9 to users[1] as a verified purchase makes the server reject the same token
        // from the signed-in member with the reason "EXCLUSIVE".
        server.state().getAsJsonArray("users")[1].asJsonObject.add("verifiedPurchases", com.google.gson.JsonArray().apply { add(theirs) })
        BillingClient.sheetPurchases["lippert.monthly"] =
            Purchase("""{"productIds":["lippert.monthly"],"purchaseToken":"token-9","packageName":"uk.co.valroro.lippert"}""", "")
        val activity = openPaywallWithPlans()

        activity.findViewById<View>(R.id.buySingleTier).performClick()
        // The lambda re-reads the shadow each time, so each poll sees the latest result code and
        // intent.
        val result = { PaywallActivity.PurchaseResultContract().parseResult(shadowOf(activity).resultCode, shadowOf(activity).resultIntent) }
        waitUntil { result() is PaywallNavigator.PurchaseResult.PurchaseError }
        assertEquals(PaywallNavigator.PurchaseResult.PurchaseError("EXCLUSIVE"), result())
        // The error is returned as a result, yet the paywall stays open to show it.
        assertEquals(false, activity.isFinishing)
        waitUntil { texts(activity.window.decorView).contains(app.getString(R.string.billing_error)) }
        assertEquals(true, texts(activity.window.decorView).contains(app.getString(R.string.billing_error)))
    }

    @Test
    fun aMemberWhoHoldsAPlanInTheStoreIsToldToManageItInsteadOfBuyingAgain() {
        val app = RuntimeEnvironment.getApplication()
        signIn()
        val held = Purchase("""{"productIds":["lippert.yearly"],"purchaseToken":"token-7","packageName":"uk.co.valroro.lippert"}""", "")
        // An owned yearly subscription is enough for the buy button to open a dialog instead of a
        // purchase.
        BillingClient.purchases.add(BillingClient.OwnedPurchase(held, BillingClient.SkuType.SUBS))
        val activity = openPaywallWithPlans()

        activity.findViewById<View>(R.id.buySingleTier).performClick()
        val dialog = { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        waitUntil { dialog() != null }
        assertEquals(true, texts(dialog()!!.window!!.decorView).contains(app.getString(R.string.purchase_error_title)))
        assertEquals(false, activity.isFinishing)
    }

    /**
     * Collects texts depth-first in child order; a TextView, Button included, gives its own text,
     * a ViewGroup its children's texts, and any other view none.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
