/*
 * Hilt module mapping billing interfaces onto concrete types: the paywall navigator factory wraps
 * the injected purchase ResultCallback, and the verifier and verification job are the billing2
 * objects passed in unchanged.
 */
package app.paywall

import billing2.PurchaseVerifier
import billing2.VerifyPurchasesScheduler
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import paywall.PaywallNavigator
import paywall.SubscriptionPurchaseLauncher
import verification.VerifyPurchase
import verification.VerifyPurchaseJob

@Module
@InstallIn(SingletonComponent::class)
internal open class PurchaseModule {

  @Provides
  fun providePurchaseCallback(
    onPurchaseComplete: PaywallNavigator.ResultCallback
  ): PaywallNavigator.PaywallNavigatorFactory {
    // A new factory is built on each injection since this method carries no scope annotation.
    return SubscriptionPurchaseLauncher.PurchaseLauncherFactoryImpl(onPurchaseComplete)
  }

  @Provides
  fun provideVerifier(verifyPurchase: PurchaseVerifier): VerifyPurchase {
    return verifyPurchase
  }

  @Provides
  fun provideJob(job: VerifyPurchasesScheduler): VerifyPurchaseJob {
    return job
  }
}
