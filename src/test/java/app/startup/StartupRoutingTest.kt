/*
 * Runs StartupViewModel over a StubServer with the app's own network, start-up, paywall and
 * configuration classes, and records every State it posts. startup builds the view model, observes
 * state with observeForever, calls observeAccount and idles the main looper until a state other
 * than Loading appears or about five seconds pass. Tests first set the scene by signing in through
 * the Hilt account repository, seeding BillingClient purchases, or editing or stopping the server,
 * and then read the first or last recorded state. Two tests call isStaleOnLegacyDevice and
 * resolveDeepLink on a view model that has already been started.
 */
package app.startup

import app.AppConnectivityError
import session.SessionObserver
import android.app.Application
import app.billing.Base64Encoder
import app.billing.PaywallLoader
import app.billing.PaywallMapper
import app.billing.SubscriptionPlanMapper
import app.config.ConfigurationModule
import app.configuration.ConfigurationServiceImpl
import uk.co.valroro.disciple.backend.service.config.ConfigurationServiceRetrofit
import app.gcm.PushDeepLink
import app.injection.ServiceModule
import app.injection.NetworkModule
import app.premium.IsPremiumApp
import app.storage.LocalDataStorage
import billing.StoreBillingClientFactory
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import dagger.hilt.EntryPoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import session.LoginDataVault
import stubserver.StubServer
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.domain.account.OnBoardingEditAccountView
import uk.co.valroro.lippert.R

/** The start's routes, as StartupViewModel takes them from the stand-in server's answers. */
@RunWith(RobolectricTestRunner::class)
class StartupRoutingTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication() as Application
    /**
     * Fetched through the Hilt entry point on each access; tests sign in through it before calling
     * startup, which passes the view model what this getter returns.
     */
    private val accountRepository get() = EntryPoints.get(app, OnBoardingEditAccountView.Dependencies::class.java).accountRepository

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
    }

    @After
    fun tearDown() {
        server.stop()
        // purchases is reached through the class, so it is cleared to keep a purchase seeded by
        // one test out of the next.
        BillingClient.purchases.clear()
    }

    /** The view model with the app's own parts, over the stand-in server. */
    private fun startup(configuration: String? = null): Pair<StartupViewModel, List<StartupViewModel.State>> {
        val network = NetworkModule()
        val retrofit = network.provideRetrofit(network.provideServerUrl(app), network.provideOkHttpClient(LoginDataVault(app), AppConnectivityError(), SessionObserver()), Gson())
        val services = ServiceModule()
        // The same startupRepository also backs IsPremiumApp below, so the premium flag and the
        // start-up answer come from one source.
        val startupRepository = services.provideStartupRepository(services.provideStartupService(retrofit))
        val base64 = Base64Encoder()
        val paywall = PaywallLoader(
            retrofit, StoreBillingClientFactory(app),
            PaywallMapper(app, base64, PaywallMapper.PlanMapper(app, base64), SubscriptionPlanMapper())
        )
        val viewModel = StartupViewModel(
            accountRepository,
            AppRepository(configuration?.let { json -> ConfigurationServiceImpl(app, Gson(), { json.byteInputStream() }, ConfigurationServiceRetrofit.create(retrofit)) }
                ?: ConfigurationModule().createConfigurationService(app, Gson(), retrofit)),
            paywall, startupRepository, IsPremiumApp(startupRepository), LoginDataVault(app), app,
            LocalDataStorage(app), PushDeepLink(DeepLinkArgumentsFactory()), DeepLinkArgumentsFactory()
        )
        val states = mutableListOf<StartupViewModel.State>()
        // observeForever needs no lifecycle owner, and states keeps every value in order,
        // including the first Loading state that the tests compare.
        viewModel.state.observeForever { states += it }
        // The observer is attached before the start begins, because LiveData hands a late observer
        // only its latest value and the earlier Loading state would be lost.
        viewModel.observeAccount()
        // Up to 250 rounds with a 20 ms sleep, about five seconds, each idling the main looper so
        // posted work runs.
        for (i in 0 until 250) {
            ShadowLooper.idleMainLooper()
            // The loop stops at the first state that is not Loading, so a state posted after that
            // point is recorded only if it arrives without further idling.
            if (states.any { it !is StartupViewModel.State.Loading }) break
            Thread.sleep(20)
        }
        return viewModel to states
    }

    @Test
    fun aVisitorOfACommunityWithoutAWelcomeVideoIsLedToOnboardingWithNone() {
        val (_, states) = startup("{}")
        assertEquals(
            listOf(StartupViewModel.State.Loading(app.getString(R.string.startup_loading)), StartupViewModel.State.Onboarding.NoVideo),
            states
        )
    }

    @Test
    fun aMemberWithoutAPlanMeetsThePaywallAndOneWithAPlanGoesOn() {
        accountRepository.login("ada@example.org", "lovelace1815").blockingFirst()
        val (_, unpaid) = startup()
        // A member who is signed in first sees the logging-in message rather than the plain
        // loading one.
        assertEquals(StartupViewModel.State.Loading(app.getString(R.string.startup_logging_in)), unpaid.first())
        assertEquals(StartupViewModel.State.PaywallState.Unpaid, unpaid.last())

        val purchase = Purchase("""{"productIds":["lippert.monthly"],"purchaseToken":"token-2","packageName":"uk.co.valroro.lippert"}""", "")
        BillingClient.purchases.add(BillingClient.OwnedPurchase(purchase, BillingClient.SkuType.SUBS))
        // With a monthly purchase in the store, the same member gets past the paywall.
        assertEquals(StartupViewModel.State.PaywallState.Paid, startup().second.last())

        // a community that is not premium lets every member in
        BillingClient.purchases.clear()
        // With the purchase cleared and the community marked as not premium, the result is Paid
        // all the same.
        server.state().getAsJsonObject("community").addProperty("premium", false)
        assertEquals(StartupViewModel.State.PaywallState.Paid, startup().second.last())
    }

    @Test
    fun aMemberWhoseStartUpFailsIsOfferedARetryAndOneWhoCannotBeSignedInIsTakenAsAVisitor() {
        accountRepository.login("ada@example.org", "lovelace1815").blockingFirst()
        // the server knows the member but cannot answer the start-up
        server.state().remove("community")
        val error = startup().second.last()
        assertTrue(error is StartupViewModel.State.Error)
        // The error state carries a retry action the screen can offer.
        assertNotNull((error as StartupViewModel.State.Error).retryAction)

        // with no server at all, the account cannot be refreshed and the start goes on signed out
        server.stop()
        assertTrue(startup().second.last() is StartupViewModel.State.Onboarding.OpenVideo)
    }

    @Test
    fun onlyAnInstallationNotUpdatedForTwoWeeksOnADeviceBelowApi28CountsAsStale() {
        val (viewModel, _) = startup()
        // Robolectric's package info for the app, whose lastUpdateTime the check reads and the
        // test can change.
        val installation = org.robolectric.Shadows.shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val day = java.util.concurrent.TimeUnit.DAYS.toMillis(1)
        // Worked cases: 15 days since the update with SDK 27 is stale; SDK 28 is not, and neither
        // is 13 days on SDK 27, so both conditions are needed.
        installation.lastUpdateTime = System.currentTimeMillis() - 15 * day
        // sdkVersionProvider is replaced so the check does not depend on the SDK Robolectric is
        // running.
        viewModel.sdkVersionProvider = { 27 }
        assertTrue(viewModel.isStaleOnLegacyDevice())
        viewModel.sdkVersionProvider = { 28 }
        assertTrue(!viewModel.isStaleOnLegacyDevice())
        installation.lastUpdateTime = System.currentTimeMillis() - 13 * day
        viewModel.sdkVersionProvider = { 27 }
        assertTrue(!viewModel.isStaleOnLegacyDevice())
    }

    @Test
    fun theStartsDeepLinkIsThePushMessagesElseAnAppLinkToTheCommunitysHost() {
        val (viewModel, _) = startup()
        val appLink = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://lippert.example.org/posts/p7"))
        // An app link to the community's own host is passed through whole under the link key.
        assertEquals("https://lippert.example.org/posts/p7", viewModel.resolveDeepLink(appLink).root.get("link")?.asString)
        val elsewhere = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://elsewhere.example.org/posts/p7"))
        // A link to any other host gives an empty arguments object.
        assertEquals(0, viewModel.resolveDeepLink(elsewhere).root.size())
        // putExtra changes appLink itself and returns it, so pushed carries both the link and the
        // push payload, and the payload's post_id is what comes out.
        val pushed = appLink.putExtra("PN", """{"message":"New post","post_id":"p8"}""")
        assertEquals("p8", viewModel.resolveDeepLink(pushed).root.get("post_id")?.asString)
    }
}
