/*
 * Provides the app's version code and name under their qualifiers, plus two repository bindings,
 * all as singletons.
 */
package app.injection

import app.billing2.AppServiceFactory
import app.billing2.BillingRepositoryFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import music.MusicRepository
import musictracks.MusicTrackRepository
import uk.co.valroro.disciple.core.service.config.dto.VersionCode
import uk.co.valroro.disciple.core.service.config.dto.VersionName

@Module
@InstallIn(SingletonComponent::class)
open class VersionModule {

    /**
     * Both values are fixed literals; the qualifiers separate them from any other injected Int or
     * String.
     */
    @VersionCode
    @Provides
    @Singleton
    fun versionCode(): Int = 26497

    @VersionName
    @Provides
    @Singleton
    fun versionName(): String = "3.67"

    /**
     * Hands out the injected AppServiceFactory itself as BillingRepositoryFactory; no new object
     * is made.
     */
    @Provides
    @Singleton
    fun provideBillingRepository(billingRepositoryFactoryImpl: AppServiceFactory): BillingRepositoryFactory =
            billingRepositoryFactoryImpl

    @Provides
    @Singleton
    fun provideMusicTrackRepository(musicRepository: MusicRepository): MusicTrackRepository = MusicTrackRepository(musicRepository)
}
