package app.article

import android.util.Log
import androidx.lifecycle.k0_2
import androidx.lifecycle.v_2
import od.o_2
import repository.ArticleRepository
import result.getOrThrow
import sd.b_2
import uk.co.valroro.disciple.core.repository.article.model.ArticleAsset

class ArticleLikesViewModel(private val articleRepository: ArticleRepository): k0_2() {

    /**
     * Every subscription from every method, including nested updateLikes ones, goes into this one
     * container.
     */
    private val disposables = b_2()

    private val articleLiveData = v_2<ArticleAsset>()

    private val likeCount = v_2<Int>()

    private val assetLikeCount = v_2<Int>()

    fun articleLiveData(): v_2<ArticleAsset> = articleLiveData

    fun likeCount(): v_2<Int> = likeCount

    fun assetLikeCount(): v_2<Int> = assetLikeCount

    /**
     * Each call adds another subscription, and earlier ones are not removed before the view model
     * is cleared.
     */
    fun loadArticle(articleId: String) {
        val article: o_2<ArticleAsset> = articleRepository.observeArticle(articleId)
                .c0 { it.getOrThrow() }
        // Subscription is kept in disposables until the view model is cleared
        ne.a_2.a(ne.d_2.j(article,
                { Log.e("ArticleLikesViewModel", "Failed to load article $articleId", it) },
                null,
                {
                    articleLiveData.m(it)
                    // Uses the article's own id for the like count lookup.
                    updateLikes(it.id, it.likesCount)
                }, 2, null), disposables)
    }

    fun unlikeAsset(assetId: String, articleId: String) {
        val unliked: o_2<ArticleAsset> = articleRepository.deleteLike(assetId, articleId)
                .c0 { it.getOrThrow() }
        ne.a_2.a(ne.d_2.j(unliked,
                { Log.e("ArticleLikesViewModel", "Failed to unlike asset $assetId of article $articleId", it) },
                null,
                {
                    // assetId must parse as a Long, or toLong throws NumberFormatException.
                    updateLikes(assetId.toLong(), it.likesCount)
                }, 2, null), disposables)
    }

    fun likeAsset(assetId: String, articleId: String) {
        val liked: o_2<ArticleAsset> = articleRepository.observeLike(assetId, articleId)
                .c0 { it.getOrThrow() }
        ne.a_2.a(ne.d_2.j(liked,
                { Log.e("ArticleLikesViewModel", "Failed to like asset $assetId of article $articleId", it) },
                null,
                {
                    // Set here and again in updateLikes with the same count.
                    assetLikeCount.m(it.likesCount)
                    updateLikes(assetId.toLong(), it.likesCount)
                }, 2, null), disposables)
    }

    /**
     * likeCount gets the repository's count for assetId, and assetLikeCount gets the passed
     * likesCount only once that count arrives.
     */
    private fun updateLikes(assetId: Long, likesCount: Int) {
        val likes: o_2<Int> = articleRepository.observeLikeCount(assetId)
                .c0 { it.getOrThrow() }
        ne.a_2.a(ne.d_2.j(likes,
                { Log.e("ArticleLikesViewModel", "Failed to update likes of asset $assetId ($likesCount)", it) },
                null,
                {
                    likeCount.m(it)
                    assetLikeCount.m(likesCount)
                }, 2, null), disposables)
    }

    override fun s() {
        disposables.e()
    }

    companion object
}
