/*
 * Refreshes the subscription repository after a successful purchase; every other PurchaseResult is
 * ignored.
 */
package app.paywall

import app.subscription.SubscriptionRepository
import paywall.PaywallNavigator

class PurchaseResultHandler(
  private val subscriptionRepository: SubscriptionRepository
) : PaywallNavigator.ResultCallback {

  override fun invoke(result: PaywallNavigator.PurchaseResult) {
    if (result is PaywallNavigator.PurchaseResult.PurchaseSuccess) {
      subscriptionRepository.refresh()
    }
  }
}
