/*
 * Declares the Retrofit call that loads app configuration, emitting one ConfigurationDto or an
 * error.
 */
package uk.co.valroro.feature.paywall.data.config

import uk.co.valroro.disciple.core.service.config.dto.ConfigurationDto
import io.reactivex.Single
import retrofit2.http.GET

interface ConfigApi {
    @GET("/api/v1/configuration")
    fun configuration(): Single<ConfigurationDto>
}
