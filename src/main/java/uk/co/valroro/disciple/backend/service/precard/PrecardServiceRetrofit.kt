/*
 * create asks the given Retrofit for a runtime implementation of PrecardService, tied to that
 * instance's base URL, client and converters.
 */
package uk.co.valroro.disciple.backend.service.precard

import uk.co.valroro.disciple.core.service.precard.PrecardService
import retrofit2.Retrofit

/** Retrofit's client of PrecardService's endpoints. */
interface PrecardServiceRetrofit : PrecardService {
    companion object {
        fun create(retrofit: Retrofit): PrecardServiceRetrofit = retrofit.create(PrecardServiceRetrofit::class.java)
    }
}
