/*
 * Provides one app-wide configuration service through Hilt. It is built from the application, a
 * Gson instance, an opener for the bundled raw configuration resource and a remote service created
 * from the shared Retrofit instance.
 */
package app.config

import android.app.Application
import app.configuration.ConfigurationServiceImpl
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import retrofit2.Retrofit
import javax.inject.Singleton
import uk.co.valroro.disciple.backend.service.config.ConfigurationServiceRetrofit
import uk.co.valroro.lippert.R

@Module
@InstallIn(SingletonComponent::class)
class ConfigurationModule {

    /**
     * The resource opener is passed as a lambda, so the raw file is opened only when the service
     * invokes it, and each call opens a fresh stream.
     */
    @Provides
    @Singleton
    fun createConfigurationService(application: Application, gson: Gson, retrofit: Retrofit): ConfigurationService =
        ConfigurationServiceImpl(
            application, gson,
            { openConfigurationStream(application) },
            ConfigurationServiceRetrofit.create(retrofit)
        )

    companion object {
        private fun openConfigurationStream(application: Application) =
            application.resources.openRawResource(R.raw.configuration)
    }
}
