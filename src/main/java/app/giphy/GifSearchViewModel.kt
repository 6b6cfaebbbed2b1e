/*
 * Drives the GIF search and trending lists. Results arrive through one repository stream,
 * subscribed at construction and posted to LiveData, while search and trending calls only trigger
 * loads. The mode chosen last decides what reload fetches, and all subscriptions are cleared with
 * the ViewModel.
 */
package app.giphy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import giphy.GiphyRepository
import resource.Resource
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.disposables.CompositeDisposable
import uk.co.valroro.disciple.core.repository.giphy.model.GifResult

private const val KEY = "YOUR_GIPHY_API_KEY"

class GifSearchViewModel(private val repository: GiphyRepository) :
    ViewModel() {

    private val disposables = CompositeDisposable()
    val results = MutableLiveData<Resource<GifResult>>()
    // Loads the next page of the list that was requested last
    private var currentLoader: () -> Unit = {}

    init {
        // Subscribes to the results, leaving the completion handler at its default
        repository.observeResults().subscribeBy(onError = { }, onNext = { results.postValue(it) }).addTo(disposables)
    }

    fun searchGifs(query: String) {
        // nextSearchPage takes no query, so later pages rely on the search started here.
        currentLoader = ::searchNextPage
        disposables.add(repository.search(query, KEY))
    }

    fun loadTrending() {
        currentLoader = ::trendingNextPage
        disposables.add(repository.trending(KEY))
    }

    private fun searchNextPage() {
        disposables.add(repository.nextSearchPage(KEY))
    }

    private fun trendingNextPage() {
        disposables.add(repository.nextTrendingPage(KEY))
    }

    /**
     * Before any search or trending call, the loader is an empty lambda and reload does nothing.
     */
    fun reload() = currentLoader()

    override fun onCleared() = disposables.clear()
}
