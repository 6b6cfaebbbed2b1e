/*
 * Keeps one growing list of GIFs in a BehaviorSubject: search and trending start it over from
 * offset 0, and the next-page calls append from the offset the last page gave. Each load emits
 * Loading with the current items, then Refreshed for a first page, Loaded for a later page, or
 * Error. All list state is changed under a lock on gifs, and a generation counter drops the
 * answers of loads that a newer load has replaced.
 */
package giphy

import giphyservice.GifsDto
import giphyservice.GiphyService
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import resource.Resource
import uk.co.valroro.disciple.core.repository.giphy.model.GifResult

/** The GIFs that a comment or post may attach: a search's or the trending ones, page after page, as one list. */
interface GiphyRepository {
    fun observeResults(): Observable<Resource<GifResult>>
    fun search(query: String, key: String): Disposable
    fun trending(key: String): Disposable
    fun nextSearchPage(key: String): Disposable
    fun nextTrendingPage(key: String): Disposable
}

class GiphyRepositoryImpl(private val giphyService: GiphyService) : GiphyRepository {
    private val results = BehaviorSubject.create<Resource<GifResult>>()
    private val gifs = mutableListOf<GifResult>()
    private var query = ""
    /**
     * Null from the start of a first load until its page arrives, and after a page with no next
     * offset; while it is null, both next-page calls do nothing and return an empty Disposable.
     * Search and trending share this offset.
     */
    private var nextOffset: Int? = 0
    private var generation = 0

    override fun observeResults(): Observable<Resource<GifResult>> = results

    override fun search(query: String, key: String): Disposable {
        // Only search records the query, which nextSearchPage reuses for its later pages.
        this.query = query
        return load(true) { giphyService.search(query, key, 0) }
    }

    override fun trending(key: String) = load(true) { giphyService.trending(key, 0) }

    override fun nextSearchPage(key: String) = nextOffset?.let { offset -> load(false) { giphyService.search(query, key, offset) } } ?: Disposables.empty()

    override fun nextTrendingPage(key: String) = nextOffset?.let { offset -> load(false) { giphyService.trending(key, offset) } } ?: Disposables.empty()

    private fun load(first: Boolean, page: () -> Single<GifsDto>): Disposable {
        val current = synchronized(gifs) {
            if (first) {
                gifs.clear()
                nextOffset = null
            }
            results.onNext(Resource.Loading(gifs.toList()))
            // For example, a search started as generation 3 while a page of generation 2 is in
            // flight: that page's answer sees 2 != 3 and is dropped.
            ++generation
        }
        return page().subscribeOn(Schedulers.io()).subscribe({ answer ->
            synchronized(gifs) {
                if (current != generation) return@synchronized
                gifs.addAll(answer.gifs)
                nextOffset = answer.nextOffset
                // Each emission is a copy, so later appends do not change a list that observers
                // already hold.
                results.onNext(if (first) Resource.Refreshed(gifs.toList()) else Resource.Loaded(gifs.toList()))
            }
        }, { synchronized(gifs) { if (current == generation) results.onNext(Resource.Error(gifs.toList(), it)) } })
    }
}
