/*
 * create turns ArticleService into a working client by letting the Retrofit passed in generate its
 * implementation at runtime.
 */
package uk.co.valroro.disciple.backend.service.article

import articleservice.ArticleService
import retrofit2.Retrofit

/** Retrofit's client of ArticleService's endpoints. */
interface ArticleServiceRetrofit : ArticleService {
    companion object {
        fun create(retrofit: Retrofit): ArticleServiceRetrofit = retrofit.create(ArticleServiceRetrofit::class.java)
    }
}
