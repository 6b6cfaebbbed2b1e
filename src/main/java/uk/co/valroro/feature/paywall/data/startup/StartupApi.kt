/*
 * Declares the Retrofit call that fetches startup data as an Rx Single.
 */
package uk.co.valroro.feature.paywall.data.startup

import io.reactivex.Single
import app.startup.StartupDto
import retrofit2.http.GET

interface StartupApi {
    @GET("/api/v1/startup")
    fun getStartup(): Single<StartupDto>
}
