package paging

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import resource.Resource

/** A list that comes a page at a time: what is loaded so far, and the address of the next page. */
interface EndlessManager<T> {
    fun observe(): Observable<Resource<T>>

    fun nextPageToken(): String?

    fun markLoading()

    /** A loaded page: after the pages before it when [append], else in their place. */
    fun addPage(items: List<T>, nextPage: String?, append: Boolean)

    fun items(): List<T>
}

/**
 * Keeps the pages loaded so far and tells its observers of each change: loading, a page that has
 * more after it (Success), or the last page (Loaded).
 */
class PaginationRelay<T> : EndlessManager<T> {
    private val items = mutableListOf<T>()
    private var nextPage: String? = null
    private val relay = BehaviorSubject.create<Resource<T>>()

    override fun observe(): Observable<Resource<T>> = relay

    override fun nextPageToken(): String? = nextPage

    override fun markLoading() = relay.onNext(Resource.Loading(items.toList()))

    override fun addPage(items: List<T>, nextPage: String?, append: Boolean) {
        if (!append) this.items.clear()
        this.items.addAll(items)
        this.nextPage = nextPage
        relay.onNext(if (nextPage == null) Resource.Loaded(this.items.toList()) else Resource.Success(this.items.toList()))
    }

    override fun items(): List<T> = items.toList()
}
