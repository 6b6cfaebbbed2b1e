package app.billing2

import app.subscription.BillingRepository

/** Makes a connected store repository for a screen. */
interface BillingRepositoryFactory {
    fun createService(): BillingRepository

    fun create(): BillingRepository = createService()
}
