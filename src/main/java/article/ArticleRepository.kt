package article

import articleservice.ArticleService
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import uk.co.valroro.disciple.core.repository.article.model.ArticleAsset

/** The community's articles and the member's likes of them; each answer is a result, a failure included. */
interface ArticleRepository {
    fun observeArticle(articleId: String): Observable<Result<ArticleAsset>>

    /** The member's like of asset [assetId] (of article [articleId]) added. */
    fun observeLike(assetId: String, articleId: String): Observable<Result<ArticleAsset>>

    fun deleteLike(assetId: String, articleId: String): Observable<Result<ArticleAsset>>

    /** The member's own likes of asset [assetId]: 1 when they like it, else 0. */
    fun observeLikeCount(assetId: Long): Observable<Result<Int>>
}

class ArticleRepositoryImpl(private val articleService: ArticleService) : ArticleRepository {
    override fun observeArticle(articleId: String) = articleService.getArticle(articleId).asResult()

    override fun observeLike(assetId: String, articleId: String) = articleService.like(assetId).asResult()

    override fun deleteLike(assetId: String, articleId: String) = articleService.unlike(assetId).asResult()

    override fun observeLikeCount(assetId: Long) =
        articleService.getArticle(assetId.toString()).map { if (it.liked) 1 else 0 }.asResult()

    private fun <T : Any> Single<T>.asResult(): Observable<Result<T>> =
        subscribeOn(Schedulers.io()).map { Result.success(it) }.onErrorReturn { Result.failure(it) }.toObservable()
}
