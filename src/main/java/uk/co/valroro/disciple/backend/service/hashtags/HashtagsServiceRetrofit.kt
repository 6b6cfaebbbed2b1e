/*
 * Hashtag calls are carried out by the proxy that create gets from the Retrofit passed in, using
 * its converters.
 */
package uk.co.valroro.disciple.backend.service.hashtags

import hashtagsservice.HashtagsService
import retrofit2.Retrofit

/** Retrofit's client of HashtagsService's endpoints. */
interface HashtagsServiceRetrofit : HashtagsService {
    companion object {
        fun create(retrofit: Retrofit): HashtagsServiceRetrofit = retrofit.create(HashtagsServiceRetrofit::class.java)
    }
}
