package billing2

import app.provider.AppService
import app.provider.FacebookAppEvents
import billing.RestoreOwnedSubscriptions
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** The background check of the member's purchases (WorkManager), with what it reports to. */
@Module
@InstallIn(SingletonComponent::class)
internal class PurchaseVerificationModule {

    @Provides
    fun provideRestoreOwnedSubscriptions(sync: SubscriptionSync): RestoreOwnedSubscriptions = sync

    /** The marketing analytics' app-events logger (a stand-in: see stubs/). */
    @Provides
    @Singleton
    fun provideAppService(): AppService = FacebookAppEvents()
}
