/*
 * Builds the billing repository that BillingRepositoryFactory hands out. Each createService call
 * constructs a new AndroidBillingRepository from the injected dependencies and records it in
 * cachedService. It then calls connect before returning it, so callers receive a repository on
 * which connect has already been called.
 */
package app.billing2

import javax.inject.Inject

import android.app.Application
import analytics.purchase.PurchaseEventLogger
import app.subscription.BillingRepository
import app.subscription.SubscriptionRepository
import startup.StartupRepository
import uk.co.valroro.disciple.core.repository.app.AppRepository
import app.billingservice.BillingService

class AppServiceFactory @Inject constructor(
        val application: Application,
        val billingService: BillingService,
        val appRepository: AppRepository,
        val facebookEvents: PurchaseEventLogger,
        val startupRepository: StartupRepository,
        val subscriptionRepository: SubscriptionRepository
) : BillingRepositoryFactory {

    private var cachedService: BillingRepository? = null

    override fun createService(): BillingRepository {
        val service = AndroidBillingRepository(
                application,
                billingService,
                appRepository,
                facebookEvents,
                startupRepository,
                subscriptionRepository
        )

        // Overwritten on every call, so it holds only the most recently created service.
        cachedService = service
        service.connect()

        return service
    }
}
