package app.groupmembers2

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.comment.view.WallWidgetController
import app.comment.view.WallWidgetVM
import app.posts.PostRepository
import app.posts.WallPost
import haptics.HapticFeedback
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import resource.Resource
import tn.WallWidget

/**
 * The posts of a wall, each in its own widget model (kept while the post stays, so a post keeps its
 * state across pages), below the wall's cards ([showCards]). [load] loads a page of the wall's
 * posts into [PostRepository.getPagedPosts], which this follows.
 */
class PostTextViewModel(
    private val application: Application,
    private val haptic: HapticFeedback,
    private val controller: WallWidgetController,
    private val postsRepository: PostRepository,
    private val load: (page: Int) -> Disposable
) {
    private val disposables = CompositeDisposable()
    private val widgets = mutableMapOf<String, WallWidgetVM>()
    private var cards: List<LiveData<WallWidget>> = emptyList()
    private var page = 1

    /** The wall's rows: its cards that show, then its posts. */
    val posts = MediatorLiveData<List<WallWidget>>()

    /** The posts as last loaded. */
    val resource = androidx.lifecycle.MutableLiveData<Resource<WallPost>>()

    init {
        disposables.add(postsRepository.getPagedPosts().subscribe { resource.value = it; publish() })
    }

    fun postItems() = posts

    /** Loads the [page] of the posts of the member [userId]. */
    fun loadUserPosts(userId: String, page: Int) {
        this.page = page
        disposables.add(postsRepository.getUserFeed(userId, page))
    }

    fun showCards(vararg cards: LiveData<WallWidget>) {
        this.cards = cards.toList()
        cards.forEach { card -> posts.addSource(card) { publish() } }
    }

    fun loadFirst() {
        page = 1
        disposables.add(load(page))
    }

    /** The next page, while the wall has more. */
    fun loadMore() {
        if (resource.value !is Resource.Success) return
        page++
        disposables.add(load(page))
    }

    fun replacePost(key: String, post: WallPost) {
        widgets[key]?.setPost(post)
        publish()
    }

    fun removePost(key: String) {
        resource.value = resource.value?.let { shown -> Resource.Success(shown.data.filter { it.id != key }) }
        publish()
    }

    private fun publish() {
        val shown = resource.value?.data.orEmpty()
        widgets.keys.retainAll(shown.map { it.id }.toSet())
        val rows = shown.map { post ->
            WallWidget.Post(widgets.getOrPut(post.id) { WallWidgetVM(post.id, false, haptic, controller, application) }.apply { setPost(post) })
        }
        posts.value = cards.mapNotNull { it.value } + rows
    }

    fun dispose() = disposables.clear()
}
