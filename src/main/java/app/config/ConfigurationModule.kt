package app.config

import android.app.Application
import app.configuration.ConfigurationServiceImpl
import com.google.gson.Gson
import sg.u_2
import uk.co.valroro.disciple.backend.service.config.ConfigurationServiceRetrofit
import uk.co.valroro.lippert.R

class ConfigurationModule {

    /**
     * The configuration resource is passed as a lambda, so its stream is opened only when
     * ConfigurationServiceImpl invokes it, and each call opens a new stream.
     */
    fun createConfigurationService(application: Application, gson: Gson, retrofit: u_2): ConfigurationService =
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
