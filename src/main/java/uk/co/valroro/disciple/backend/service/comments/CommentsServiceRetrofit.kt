/*
 * Comment calls run through the proxy that create obtains from the supplied Retrofit, using its
 * base URL and converters.
 */
package uk.co.valroro.disciple.backend.service.comments

import commentsservice.CommentsService
import retrofit2.Retrofit

/** Retrofit's client of CommentsService's endpoints. */
interface CommentsServiceRetrofit : CommentsService {
    companion object {
        fun create(retrofit: Retrofit): CommentsServiceRetrofit = retrofit.create(CommentsServiceRetrofit::class.java)
    }
}
