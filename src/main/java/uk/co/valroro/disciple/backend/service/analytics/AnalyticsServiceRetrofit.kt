/*
 * Hands AnalyticsService to Retrofit: create returns the proxy that Retrofit builds, which uses
 * the instance's base URL, client and converters.
 */
package uk.co.valroro.disciple.backend.service.analytics

import analyticsservice.AnalyticsService
import retrofit2.Retrofit

/** Retrofit's client of AnalyticsService's endpoints. */
interface AnalyticsServiceRetrofit : AnalyticsService {
    companion object {
        fun create(retrofit: Retrofit): AnalyticsServiceRetrofit = retrofit.create(AnalyticsServiceRetrofit::class.java)
    }
}
