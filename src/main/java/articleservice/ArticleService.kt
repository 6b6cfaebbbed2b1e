/*
 * Retrofit endpoints for one article and its likes; each call is a Single that emits the article
 * as the backend returns it.
 */
package articleservice

import io.reactivex.rxjava3.core.Single
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import uk.co.valroro.disciple.core.repository.article.model.ArticleAsset

/** The backend's articles, and the member's likes of them. */
interface ArticleService {
    @GET("api/v2/articles/{id}")
    fun getArticle(@Path("id") articleId: String): Single<ArticleAsset>

    /**
     * POST adds the like and DELETE removes it, both on the same path.
     */
    @POST("api/v2/articles/{id}/likes")
    fun like(@Path("id") articleId: String): Single<ArticleAsset>

    @DELETE("api/v2/articles/{id}/likes")
    fun unlike(@Path("id") articleId: String): Single<ArticleAsset>
}
