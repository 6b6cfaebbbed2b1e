package pagination

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

typealias Resource<T> = resource.Resource<T>

/** A list that comes a page at a time: the items loaded so far, and the link to the next page. */
interface PaginationRelay<T> {
    fun setItems(items: List<T>)
    fun appendPage(items: List<T>, nextPageLink: String?)
    fun getNextPageLink(): String?
    fun setNextPageLink(nextPageLink: String?)
    fun startLoading()
    fun observe(): Observable<Resource<T>>
}

/** Tells its observers of each change: loading, or the items loaded (Success). */
class PaginationRelayImpl<T> : PaginationRelay<T> {
    private val items = mutableListOf<T>()
    private var nextPageLink: String? = null
    private val relay = BehaviorSubject.create<Resource<T>>()

    override fun setItems(items: List<T>) {
        this.items.clear()
        this.items.addAll(items)
        relay.onNext(resource.Resource.Success(this.items.toList()))
    }

    override fun appendPage(items: List<T>, nextPageLink: String?) {
        this.nextPageLink = nextPageLink
        this.items.addAll(items)
        relay.onNext(resource.Resource.Success(this.items.toList()))
    }

    override fun getNextPageLink(): String? = nextPageLink

    override fun setNextPageLink(nextPageLink: String?) {
        this.nextPageLink = nextPageLink
    }

    override fun startLoading() = relay.onNext(resource.Resource.Loading(items.toList()))

    override fun observe(): Observable<Resource<T>> = relay
}
