/*
 * create returns the implementation of SettingsService that Retrofit generates, and its calls use
 * the base URL, HTTP client and converters of the given instance.
 */
package uk.co.valroro.disciple.backend.service.settings

import uk.co.valroro.disciple.core.service.settings.SettingsService
import retrofit2.Retrofit

/** Retrofit's client of SettingsService's endpoints. */
interface SettingsServiceRetrofit : SettingsService {
    companion object {
        fun create(retrofit: Retrofit): SettingsServiceRetrofit = retrofit.create(SettingsServiceRetrofit::class.java)
    }
}
