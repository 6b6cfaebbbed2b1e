package app.giphy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.repository.GiphyRepository
import resource.Resource
import ne.a_2
import ne.d_2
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
        a_2.a(d_2.j(repository.observeResults(), { }, null, { results.postValue(it) }, 2, null), disposables)
    }

    fun searchGifs(query: String) {
        // Recording the loader first lets reload() fetch the next page of whichever list was
        // requested last; before either request, reload() does nothing.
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

    fun reload() = currentLoader()

    override fun s() = disposables.clear()
}
