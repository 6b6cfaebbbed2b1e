/*
 * Loads an article and keeps its like counts in LiveData. loadArticle, likeAsset and unlikeAsset
 * each subscribe to a repository stream. For each item they call updateLikes, which subscribes to
 * a like count stream. All subscriptions share one CompositeDisposable, which onCleared clears.
 */
package app.article

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import io.reactivex.rxjava3.core.Observable
import article.ArticleRepository
import kotlin.getOrThrow
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.kotlin.subscribeBy
import uk.co.valroro.disciple.core.repository.article.model.ArticleAsset

class ArticleLikesViewModel(private val articleRepository: ArticleRepository): ViewModel() {

    /**
     * Repeated calls add new subscriptions rather than replacing earlier ones.
     */
    private val disposables = CompositeDisposable()

    private val articleLiveData = MutableLiveData<ArticleAsset>()

    val article: MutableLiveData<ArticleAsset> get() = articleLiveData

    val likeCount = MutableLiveData<Int>()

    /**
     * Set directly by likeAsset, and by updateLikes from the likesCount passed into it.
     */
    val assetLikeCount = MutableLiveData<Int>()

    fun articleLiveData(): MutableLiveData<ArticleAsset> = articleLiveData

    fun likeCount(): MutableLiveData<Int> = likeCount

    fun assetLikeCount(): MutableLiveData<Int> = assetLikeCount

    fun loadArticle(articleId: String) {
        // getOrThrow turns a failed Result into an error that ends this stream and reaches the
        // logging handler.
        val article: Observable<ArticleAsset> = articleRepository.observeArticle(articleId)
                .map { it.getOrThrow() }
        // Subscription is kept in disposables until the view model is cleared
        article.subscribeBy(
                { Log.e("ArticleLikesViewModel", "Failed to load article $articleId", it) },
                onNext = {
                    articleLiveData.postValue(it)
                    updateLikes(it.id, it.likesCount)
                }).addTo(disposables)
    }

    fun unlikeAsset(assetId: String, articleId: String) {
        // assetId must parse as a Long, or toLong throws inside onNext.
        val unliked: Observable<ArticleAsset> = articleRepository.deleteLike(assetId, articleId)
                .map { it.getOrThrow() }
        unliked.subscribeBy(
                { Log.e("ArticleLikesViewModel", "Failed to unlike asset $assetId of article $articleId", it) },
                onNext = {
                    updateLikes(assetId.toLong(), it.likesCount)
                }).addTo(disposables)
    }

    fun likeAsset(assetId: String, articleId: String) {
        val liked: Observable<ArticleAsset> = articleRepository.observeLike(assetId, articleId)
                .map { it.getOrThrow() }
        liked.subscribeBy(
                { Log.e("ArticleLikesViewModel", "Failed to like asset $assetId of article $articleId", it) },
                onNext = {
                    assetLikeCount.postValue(it.likesCount)
                    updateLikes(assetId.toLong(), it.likesCount)
                }).addTo(disposables)
    }

    /**
     * Each call adds another subscription. Example: likeAsset with count 5, then the stream emits
     * 7 and 8; likeCount gets 7 then 8, and assetLikeCount gets 5 each time.
     */
    private fun updateLikes(assetId: Long, likesCount: Int) {
        val likes: Observable<Int> = articleRepository.observeLikeCount(assetId)
                .map { it.getOrThrow() }
        likes.subscribeBy(
                { Log.e("ArticleLikesViewModel", "Failed to update likes of asset $assetId ($likesCount)", it) },
                onNext = {
                    likeCount.postValue(it)
                    assetLikeCount.postValue(likesCount)
                }).addTo(disposables)
    }

    override fun onCleared() {
        // Disposes all subscriptions, so no further posts reach the LiveData.
        disposables.clear()
    }

    companion object
}
