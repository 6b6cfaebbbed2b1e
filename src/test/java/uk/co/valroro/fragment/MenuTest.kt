package uk.co.valroro.fragment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import testing.signIn
import testing.waitUntil
import uk.co.valroro.activity.MagicLinkEmailActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
    }

    @After
    fun tearDown() = server.stop()

    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id) }.map { if (it.visibility == android.view.View.VISIBLE) it.text.toString() else "" }

    @Test
    fun theMenuListsTheCommunitysSectionsWithTheirUnreadCounts() {
        // the home screen loads the backend's configuration, which lists the menu, as the start does
        val home = Robolectric.buildActivity(MagicLinkEmailActivity::class.java).setup().get()
        home.appRepository.loadConfiguration().blockingFirst()
        val menu = MenuFragment.EntryPoint()
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, menu).commitNow()

        val list = menu.requireView().findViewById<RecyclerView>(R.id.nav_listview)
        waitUntil { list.texts(R.id.section_badge) == listOf("2", "") }
        // the messages have their own tab, so the menu leaves their section out
        assertEquals(listOf("Feed", "Help"), list.texts(R.id.section_title))
        // the feed's unread posts
        assertEquals(listOf("2", ""), list.texts(R.id.section_badge))
    }

    @Test
    fun theHelpSectionOpensTheFaqInTheInAppWebViewWithTheSignInHeaders() {
        val purchase = com.android.billingclient.api.Purchase("""{"productIds":["lippert.monthly"],"purchaseToken":"token-5","packageName":"uk.co.valroro.lippert"}""", "")
        com.android.billingclient.api.BillingClient.purchases.add(com.android.billingclient.api.BillingClient.OwnedPurchase(purchase, com.android.billingclient.api.BillingClient.SkuType.SUBS))
        try {
            val start = Robolectric.buildActivity(uk.co.valroro.activity.StartupActivity.EntryPoint::class.java).setup().get()
            waitUntil { start.isFinishing }
            val home = Robolectric.buildActivity(uk.co.valroro.activity.MainActivity.EntryPoint::class.java, org.robolectric.Shadows.shadowOf(start).nextStartedActivity).setup().get()
            home.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.menu
            val list = testing.waitFor { home.findViewById<RecyclerView>(R.id.nav_listview)?.takeIf { "Help" in it.texts(R.id.section_title) } }!!
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.section_title).text == "Help" }.performClick()
            val web = testing.waitFor { home.window.decorView.webViews().firstOrNull { org.robolectric.Shadows.shadowOf(it).lastLoadedUrl != null } }!!
            val shadow = org.robolectric.Shadows.shadowOf(web)
            assertEquals(server.url() + "faq", shadow.lastLoadedUrl)
            val session = session.LoginDataVault(home.application).load()!!
            assertEquals(mapOf("X-Secret-Id" to session.secretId, "X-Secret" to session.secret), shadow.lastAdditionalHttpHeaders)
        } finally {
            com.android.billingclient.api.BillingClient.purchases.clear()
        }
    }

    private fun android.view.View.webViews(): List<android.webkit.WebView> = when (this) {
        is android.webkit.WebView -> listOf(this)
        is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).webViews() }
        else -> emptyList()
    }
}
