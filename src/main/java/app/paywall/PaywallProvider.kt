/*
 * Hilt module that satisfies GetPaywall requests with the injected SubscriptionPlanProvider,
 * returning that same object unchanged.
 */
package app.paywall

import app.billing.SubscriptionPlanProvider
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import paywall.GetPaywall

@Module
@InstallIn(SingletonComponent::class)
class PaywallProvider {

  @Provides
  fun providePaywall(getPaywall: SubscriptionPlanProvider): GetPaywall {
    return getPaywall
  }
}
