/*
 * create has the given Retrofit generate GiphyService's implementation, which uses that instance's
 * base URL and converters.
 */
package uk.co.valroro.disciple.backend.service.giphy

import giphyservice.GiphyService
import retrofit2.Retrofit

/** Retrofit's client of GiphyService's endpoints. */
interface GiphyServiceRetrofit : GiphyService {
    companion object {
        fun create(retrofit: Retrofit): GiphyServiceRetrofit = retrofit.create(GiphyServiceRetrofit::class.java)
    }
}
