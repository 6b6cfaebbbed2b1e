package app.paywall

import app.billing.SubscriptionPlanProvider
import dagger.Module
import dagger.Provides
import paywall.GetPaywall

@Module
class PaywallProvider {

  @Provides
  fun providePaywall(getPaywall: SubscriptionPlanProvider): GetPaywall {
    return getPaywall
  }
}
