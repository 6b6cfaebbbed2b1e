/*
 * The Retrofit passed to create generates PubNubService's implementation, so its calls share that
 * instance's base URL and converters.
 */
package uk.co.valroro.disciple.backend.service.pubnub

import pubnubservice.PubNubService
import retrofit2.Retrofit

/** Retrofit's client of PubNubService's endpoints. */
interface PubNubServiceRetrofit : PubNubService {
    companion object {
        fun create(retrofit: Retrofit): PubNubServiceRetrofit = retrofit.create(PubNubServiceRetrofit::class.java)
    }
}
