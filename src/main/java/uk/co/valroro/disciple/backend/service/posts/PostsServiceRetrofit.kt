/*
 * PostsService's calls go through the proxy that create obtains from the supplied Retrofit, using
 * its converters.
 */
package uk.co.valroro.disciple.backend.service.posts

import postsservice.PostsService
import retrofit2.Retrofit

/** Retrofit's client of PostsService's endpoints. */
interface PostsServiceRetrofit : PostsService {
    companion object {
        fun create(retrofit: Retrofit): PostsServiceRetrofit = retrofit.create(PostsServiceRetrofit::class.java)
    }
}
