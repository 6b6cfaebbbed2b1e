package uk.co.valroro.disciple.backend.service.config

import retrofit2.Retrofit

/** The backend's configuration endpoints. */
interface ConfigurationServiceRetrofit {
    companion object {
        fun create(retrofit: Retrofit): ConfigurationServiceRetrofit =
            retrofit.create(ConfigurationServiceRetrofit::class.java)
    }
}
