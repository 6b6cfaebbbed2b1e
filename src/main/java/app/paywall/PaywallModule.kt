/*
 * Tells Hilt how to build the paywall's view model, the delete-account and premium view models,
 * and the purchase parts they use, for the app-wide singleton component. providePaywallViewModel
 * receives the PurchaseFlow from providePurchaseFlow and the ConnectivityMonitor from
 * provideConnectivityMonitor, so the paywall buys through a PurchaseController. No provider has a
 * scope annotation, so Dagger runs it again for every injection and each receiver gets its own
 * object.
 */
package app.paywall

import android.app.Application
import account.DeleteAccountAction
import app.billing.BillingFlowBuilder
import app.billing.PurchaseController
import app.navigation.DeleteAccountViewModel
import app.premium.IsPremiumApp
import app.subscription.SubscriptionRepository
import analytics.purchase.PurchaseEventLogger
import billing.BillingClient
import billing.PurchaseFlow
import billing2.VerifyPurchasesScheduler
import connectivity.ConnectivityMonitor
import connectivity.ConnectivityMonitorFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import paywall.DeleteAccountFragmentProvider
import paywall.GetPaywall
import app.startup.PremiumViewModel
import session.LoginDataVault
import paywall.PaywallNavigator
import paywall.PaywallUiEntity
import paywall.PaywallViewModel
import paywall.PurchaseErrorMapper
import uk.co.valroro.feature.settings.account.ui.DeleteAccountFragment
import uk.co.valroro.feature.settings.account.ui.DeleteAccountPageFactory
import uk.co.valroro.lippert.R
import verification.VerifyPurchase
import verification.VerifyPurchaseJob

/**
 * The paywall's view model and what it buys with, its error texts, the delete-account page that it
 * opens, and what every purchase result does.
 */
@Module
@InstallIn(SingletonComponent::class)
internal class PaywallModule {

    /**
     * The multi-tier flag is read from a boolean resource on each call, so a resource qualifier
     * can set it per configuration. A new PaywallUiEntityFactory is made for each view model.
     */
    @Provides
    fun providePaywallViewModel(
        application: Application,
        getPaywall: GetPaywall,
        purchaseFlow: PurchaseFlow,
        isPremiumApp: IsPremiumApp,
        connectivityMonitor: ConnectivityMonitor
    ) = PaywallViewModel(
        application, getPaywall, purchaseFlow, PaywallUiEntity.PaywallUiEntityFactory(), isPremiumApp,
        connectivityMonitor, application.resources.getBoolean(R.bool.paywall_multi_tier)
    )

    /**
     * Binds the PurchaseFlow interface to PurchaseController. The BillingFlowBuilder is created
     * here rather than injected, so it cannot be replaced through the graph.
     */
    @Provides
    fun providePurchaseFlow(
        verifyPurchase: VerifyPurchase,
        verifyPurchaseJob: VerifyPurchaseJob,
        billingClientFactory: BillingClient.BillingClientFactory,
        purchaseEventLogger: PurchaseEventLogger
    ): PurchaseFlow = PurchaseController(verifyPurchase, verifyPurchaseJob, billingClientFactory, purchaseEventLogger, BillingFlowBuilder())

    @Provides
    fun provideVerifyPurchasesScheduler(application: Application) = VerifyPurchasesScheduler(application)

    /**
     * The monitor comes from its factory and takes nothing from the graph.
     */
    @Provides
    fun provideConnectivityMonitor(): ConnectivityMonitor = ConnectivityMonitorFactory.createMonitor()

    @Provides
    fun providePurchaseErrorMapper(application: Application) = PurchaseErrorMapper(application)

    /**
     * Whatever injects PaywallNavigator.ResultCallback gets a PurchaseResultHandler over the
     * subscription repository.
     */
    @Provides
    fun providePurchaseResult(subscriptionRepository: SubscriptionRepository): PaywallNavigator.ResultCallback =
        PurchaseResultHandler(subscriptionRepository)

    /**
     * Receives the same GetPaywall binding as the paywall and premium view models.
     */
    @Provides
    fun provideDeleteAccountViewModel(pageFactory: DeleteAccountPageFactory, getPaywall: GetPaywall, deleteAccountAction: DeleteAccountAction) =
        DeleteAccountViewModel(pageFactory, getPaywall, deleteAccountAction)

    /**
     * Passes the same PageProvider on under the DeleteAccountFragmentProvider type. Dagger binds
     * by the declared return type, so that type must stay.
     */
    @Provides
    fun provideDeleteAccountFragmentProvider(provider: DeleteAccountFragment.PageProvider): DeleteAccountFragmentProvider = provider

    /**
     * Shares GetPaywall and IsPremiumApp with providePaywallViewModel.
     */
    @Provides
    fun providePremiumViewModel(getPaywall: GetPaywall, isPremiumApp: IsPremiumApp, loginDataVault: LoginDataVault) =
        PremiumViewModel(getPaywall, isPremiumApp, loginDataVault)
}
