package uk.co.valroro.activity

import com.android.billingclient.api.BillingClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import testing.buyPlan
import testing.openHomeShell
import testing.signIn
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.feature.paywall.ui.PaywallActivity
import uk.co.valroro.lippert.R

/** The home shell's rules: its badges, leaving it by back, the plan checked again, a refused session. */
@RunWith(RobolectricTestRunner::class)
class HomeShellTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-8")
    }

    @After
    fun tearDown() {
        server.stop()
        BillingClient.purchases.clear()
    }

    @Test
    fun theBarCountsTheUnreadConversationsAndBackTwiceLeaves() {
        val home = openHomeShell().get()
        val bar = home.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        assertEquals(1, waitFor { bar.getBadge(R.id.messages)?.number?.takeIf { it > 0 } })
        home.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun aMemberWhosePlanEndedMeetsThePaywallOnResume() {
        val controller = openHomeShell()
        val premium = androidx.lifecycle.ViewModelProvider(controller.get())[app.startup.PremiumViewModel::class.java].premium
        waitUntil { premium.value != null }
        // what was started before (the start's screens) is set aside
        while (shadowOf(controller.get()).nextStartedActivityForResult != null) Unit
        BillingClient.purchases.clear()
        // a resume answers with the plan as last fetched and fetches it again (once the last
        // fetch's five seconds have passed): by the next resume the ended plan is known
        Thread.sleep(5100)
        controller.pause().resume()
        var paywall = waitFor { shadowOf(controller.get()).nextStartedActivityForResult }
        if (paywall == null) {
            controller.pause().resume()
            paywall = waitFor { shadowOf(controller.get()).nextStartedActivityForResult }
        }
        assertEquals(PaywallActivity.EntryPoint::class.java.name, paywall?.intent?.component?.className)
    }

    @Test
    fun aRefusedSessionLogsTheMemberOutAndStartsOver() {
        val home = openHomeShell().get()
        // the member's account is gone at the server: the next call is refused
        server.state().getAsJsonArray("users").remove(0)
        home.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.profile
        val start = waitFor { shadowOf(home).nextStartedActivity }
        assertEquals(StartupActivity.EntryPoint::class.java.name, start?.component?.className)
        val accounts = dagger.hilt.EntryPoints.get(home.application, uk.co.valroro.domain.account.OnBoardingEditAccountView.Dependencies::class.java).accountRepository
        assertNull(accounts.getCurrentAccount())
    }
}
