/*
 * Declares a single configuration request, and create builds it from the given Retrofit.
 */
package uk.co.valroro.disciple.backend.service.config

import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.http.GET
import uk.co.valroro.disciple.core.service.config.dto.ConfigurationDto

/** The backend's configuration endpoints. */
interface ConfigurationServiceRetrofit {
    /**
     * The leading slash resolves the path from the base URL's host, dropping any path that the
     * base URL has.
     */
    @GET("/api/v1/configuration")
    fun configuration(): Observable<ConfigurationDto>

    companion object {
        fun create(retrofit: Retrofit): ConfigurationServiceRetrofit =
            retrofit.create(ConfigurationServiceRetrofit::class.java)
    }
}
