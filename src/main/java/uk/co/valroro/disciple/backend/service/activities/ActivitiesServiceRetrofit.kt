/*
 * create asks the given Retrofit for a runtime implementation of ActivitiesService, so its calls
 * use that instance's base URL and converters.
 */
package uk.co.valroro.disciple.backend.service.activities

import activitiesservice.ActivitiesService
import retrofit2.Retrofit

/** Retrofit's client of ActivitiesService's endpoints. */
interface ActivitiesServiceRetrofit : ActivitiesService {
    companion object {
        fun create(retrofit: Retrofit): ActivitiesServiceRetrofit = retrofit.create(ActivitiesServiceRetrofit::class.java)
    }
}
