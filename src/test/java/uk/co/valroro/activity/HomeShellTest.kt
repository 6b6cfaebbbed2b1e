package uk.co.valroro.activity

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import testing.buyPlan
import testing.closeScreens
import testing.openHomeShell
import testing.signIn
import testing.texts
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
        closeScreens()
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun itsTextsAndIconsStandOutFromWhatIsBehindThem() {
        val home = openHomeShell().get()
        val colours = theme.ThemeColors.from(home)
        val bar = home.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        // each tab's icon has a part that is not the bar's colour
        for (i in 0 until bar.menu.size()) {
            val icon = (bar.menu.getItem(i).icon as BitmapDrawable).bitmap
            assertTrue("tab $i", (0 until icon.width * icon.height).map { icon.getPixel(it % icon.width, it / icon.width) }
                .any { Color.alpha(it) == 255 && ColorUtils.calculateContrast(it, colours.color("top_bar_background")) >= 3.0 })
        }
        // the menu's section titles on the menu's background, the top bar's buttons on the bar
        bar.selectedItemId = R.id.menu
        val title = waitFor { home.findViewById<TextView>(R.id.section_title) }!!
        assertTrue(ColorUtils.calculateContrast(title.currentTextColor, colours.color("post_background")) >= 4.5)
        for (button in listOf(R.id.edit_profile_button, R.id.settings_button, R.id.post_button, R.id.profile_save_button)) {
            assertTrue(ColorUtils.calculateContrast(home.findViewById<TextView>(button).currentTextColor, colours.color("top_bar_background")) >= 4.5)
        }
    }

    @Test
    fun theEmailDigestQuestionIsAskedOnceAndNotAgainOnceAnswered() {
        val home = openHomeShell().get()
        val question = { ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { it.window!!.decorView.texts() }.count { it == "Stay in touch" } }
        waitUntil { question() > 0 }
        // back on the home tab while it is open, it is not asked a second time
        val bar = home.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        bar.selectedItemId = R.id.menu
        settle()
        bar.selectedItemId = R.id.home
        settle()
        assertEquals(1, question())
        // "Not now" answers it: it is not asked again
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.cancelButton).performClick()
        val ada = server.state().getAsJsonArray("users")[0].asJsonObject
        waitUntil { ada.getAsJsonObject("marketingPreferences")?.has("newsletter2017") == true }
        assertEquals(false, ada.getAsJsonObject("marketingPreferences")["newsletter2017"].asBoolean)
        settle()
        assertEquals(0, question())
    }

    /** Lets the app's answers arrive, for what should not follow from them. */
    private fun settle() = repeat(25) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(20) }

    @Test
    fun theMessagesTabShowsItsOwnTitleAndItsConversations() {
        val home = openHomeShell().get()
        home.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.messages
        waitUntil { "Welcome to the community!" in home.window.decorView.texts() }
        assertEquals(home.getString(R.string.app_name), home.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertFalse(home.findViewById<View>(R.id.no_conversations_layout).isShown)
    }
}
