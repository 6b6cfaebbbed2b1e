package app.search

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.archive.ArchiveItem
import archive.ArchiveSearchRepository
import conversation.ConversationRepository as ConversationsRepository
import groups.GroupsRepository
import hashtags.HashtagsRepository
import logging.AppLogger
import app.result.Result
import app.result.getOrNull
import app.result.getOrThrow
import either.Either
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem
import uk.co.valroro.lippert.R

/**
 * Backs a search screen: each loader builds a flat list of ListElement rows (section labels
 * followed by items) and publishes it through searchResults, while nextUrl and
 * pendingNextPageLoader track archive paging between calls.
 */
class SearchViewModel(
    application: Application,
    private val hashtagsRepository: HashtagsRepository,
    private val groupsRepository: GroupsRepository,
    private val conversationsRepository: ConversationsRepository,
    private val archiveSearchRepository: ArchiveSearchRepository
) : ViewModel() {
    /**
     * Written only by loadFollowedHashtags; each emission from the repository replaces the whole
     * list.
     */
    var followedHashtags = MutableLiveData<List<HashtagItem>>()
        private set
    /**
     * Every search entry point writes the query here before starting its request, and
     * hasSearchQuery reads it back.
     */
    var searchQuery = MutableLiveData<String>()
        private set
    /**
     * The search, archive and initial loaders replace the whole list, appendArticles adds rows to
     * the end of the current value, and most failure paths set it to an empty list.
     */
    val searchResults = MutableLiveData<List<ListElement>>()
    val selectedHashtag = MutableLiveData<String>()
    /**
     * Receives the name returned by the repository after a successful unfollow.
     */
    val unfollowedHashtag = MutableLiveData<String>()
    private val errorEvent = MutableLiveData<BasicError>()
    /**
     * Section titles and no-results texts are resolved once, when the view model is built, so the
     * list builders need no Context.
     */
    private val popularHashtagsTitle = application.getString(R.string.search_popular_hashtags)
    private val hashtagsTitle = application.getString(R.string.search_hashtags)
    private val membersTitle = application.getString(R.string.search_members)
    private val articlesTitle = application.getString(R.string.search_articles)
    private val hashtagsNoResultsText = application.getString(R.string.search_hashtags_no_results)
    private val articlesNoResultsText = application.getString(R.string.search_articles_no_results)
    private val membersNoResultsText = application.getString(R.string.search_members_no_results)
    private val exploreOtherGroupsTitle = application.getString(R.string.search_explore_other_groups)
    /**
     * Holds every request except archive searches; searchAll, searchPeople, loadNextPage and the
     * stored next-page loader clear it, so their earlier requests stop before they can overwrite
     * searchResults.
     */
    private val disposables = CompositeDisposable()
    /**
     * Starts out already disposed, so the first dispose() call in searchAll or searchArchive does
     * nothing.
     */
    private var searchDisposable: Disposable = Disposables.disposed()
    /**
     * Updated after each archive page that succeeds; hasNextPage treats null or blank as having no
     * further page.
     */
    private var nextUrl: String? = null

    // Action run by invokeNextPageLoader(), set after each successful load
    private var pendingNextPageLoader: (() -> Unit)? = null

    /**
     * Drops the stored loader, which captures this view model, and then cancels both kinds of
     * request.
     */
    override fun onCleared() {
        pendingNextPageLoader = null
        disposables.clear()
        searchDisposable.dispose()
    }

    /**
     * Searches hashtags with an empty query alongside the eligible groups. Single.zip waits for
     * both, and if either fails the error is only printed, leaving searchResults as it was. For
     * example, no groups and hashtags h1 and h2 give [popular label, h1, h2], while group g1 and
     * no hashtags give [explore label, g1, popular label with the no-results text].
     */
    fun loadInitialResults() {
        // The hashtag source is an Observable. It is cut to its first emission, and an empty
        // completion becomes an error; extractHashtags also turns a failed Result into an error.
        val hashtagsObservable =
            hashtagsRepository.searchHashtags("").take(1).singleOrError().map(extractHashtags)
        Single.zip(
            groupsRepository.getEligibleGroups(),
            hashtagsObservable,
            BiFunction<List<Group>, List<HashtagItem>, List<ListElement>> { groups, hashtags ->
                mutableListOf<ListElement>().apply {
                    if (groups.isNotEmpty()) {
                        add(ListElement.LabelElement(exploreOtherGroupsTitle, null))
                        addAll(groups.map { group -> ListElement.GroupElement(group) })
                    }
                    if (hashtags.isNotEmpty()) {
                        add(ListElement.LabelElement(popularHashtagsTitle, null))
                        addAll(hashtags.map { hashtag -> ListElement.HashtagElement(hashtag) })
                    } else {
                        add(ListElement.LabelElement(popularHashtagsTitle, hashtagsNoResultsText))
                    }
                }
            }).subscribeBy(onError = { it.printStackTrace() }, onSuccess = {
            pendingNextPageLoader = { loadInitialResults() }
            searchResults.value = it
        }).addTo(disposables)
    }

    /**
     * getOrThrow turns a failed Result into a stream error, which is then posted as a BasicError
     * event instead of a name.
     */
    fun unfollowHashtag(text: String) {
        hashtagsRepository.unfollowHashTag(text).map(extractHashtagName)
            .subscribeBy(
                onError = { errorEvent.value = BasicError(it) },
                onNext = { unfollowedHashtag.value = it })
            .addTo(disposables)
    }

    /**
     * A failed Result throws inside map, which ends the stream; the error is only printed.
     */
    fun loadFollowedHashtags() {
        hashtagsRepository.getFollowedHashtags().map(extractFollowedHashtags)
            .subscribeBy(onError = { it.printStackTrace() }, onNext = { followedHashtags.value = it })
            .addTo(disposables)
    }

    /**
     * Cancels both the shared requests and any archive search, so stale results cannot arrive
     * after this query. Archive failures are folded into a Left value, so a failing archive does
     * not stop people and hashtag results from showing.
     */
    fun searchAll(query: String) {
        searchQuery.value = query
        disposables.clear()
        searchDisposable.dispose()
        val articlesObservable =
            fetchArchiveArticles(query).toObservable().map { articles -> toSuccessState(articles) }
                .onErrorReturn { error -> toErrorState(error) }
        // zip pairs emissions by index. The articles Observable emits at most once, so this
        // produces at most one combined list per search.
        Observable.zip(
            conversationsRepository.searchPeopleByName(query),
            hashtagsRepository.searchHashtags(query),
            articlesObservable,
        ) { peopleResult, hashtagsResult, archiveResult ->
            combineSearchResults(
                peopleResult,
                hashtagsResult,
                archiveResult
            )
        }.subscribeBy(onError = { it.printStackTrace() }, onNext = { searchResults.value = it })
            .addTo(disposables)
    }

    /**
     * Records the next page URL as a side effect, so hasNextPage and loadNextPage can use it after
     * a combined search.
     */
    private fun fetchArchiveArticles(query: String): Single<List<ArchiveItem>> {
        return archiveSearchRepository.search(query).doOnSuccess { result ->
            nextUrl = result.nextPageUrl
        }.map { it.items }
    }

    private val extractFollowedHashtags = { eitherValue: Result<List<HashtagItem>> ->
        eitherValue.getOrThrow()
    }

    /**
     * A failed Result counts as an empty list and so shows its section's no-results label. Members
     * and articles are capped at SEARCH_MAX_RESULTS, and the flag says whether more exist. For
     * example, 5 friends give SeeAllMembersElement(title, true) plus the first 3, while exactly 3
     * give the flag false.
     */
    private fun combineSearchResults(
        peopleResult: Result<List<Friend>>,
        hashtagsResult: Result<List<HashtagItem>>,
        archiveResult: Result<List<ArchiveItem>>
    ): MutableList<ListElement> {
        val friends = peopleResult.getOrNull() ?: listOf()
        val hashtags =
            hashtagsResult.getOrNull() ?: listOf()
        val articles = archiveResult.getOrNull() ?: listOf()
        return mutableListOf<ListElement>().apply {
            if (friends.isNotEmpty()) {
                add(
                    ListElement.SeeAllMembersElement(
                        membersTitle,
                        friends.size > SEARCH_MAX_RESULTS
                    )
                )
                addAll(
                    friends.take(SEARCH_MAX_RESULTS).map { friend -> ListElement.FriendElement(friend) })
            } else {
                add(ListElement.LabelElement(membersTitle, membersNoResultsText))
            }
            // Hashtags are not capped in the combined view.
            if (hashtags.isNotEmpty()) {
                add(ListElement.LabelElement(hashtagsTitle, null))
                addAll(hashtags.map { hashtag -> ListElement.HashtagElement(hashtag) })
            } else {
                add(ListElement.LabelElement(hashtagsTitle, hashtagsNoResultsText))
            }
            if (articles.isNotEmpty()) {
                add(
                    ListElement.SeeAllArticlesElement(
                        articlesTitle,
                        articles.size > SEARCH_MAX_RESULTS
                    )
                )
                addAll(articles.take(SEARCH_MAX_RESULTS)
                    .map { article -> ListElement.ContentElement(article) })
            } else {
                add(ListElement.LabelElement(articlesTitle, articlesNoResultsText))
            }
        }
    }

    /**
     * Results use Either, with Left holding the error and Right the value; this is what lets
     * articlesObservable recover instead of failing the zip.
     */
    private fun toErrorState(error: Throwable): Result<List<ArchiveItem>> = Either.Left(BasicError(error))

    private fun toSuccessState(value: List<ArchiveItem>): Result<List<ArchiveItem>> = Either.Right(value)

    /**
     * Leaves searchDisposable alone, so an archive search already running can still replace these
     * results when it finishes.
     */
    fun searchPeople(query: String) {
        searchQuery.value = query
        disposables.clear()
        // onErrorReturn turns any stream error, including the one thrown by buildPeopleResults,
        // into an empty list with no label at all.
        conversationsRepository.searchPeopleByName(query).map(buildPeopleResults)
            .onErrorReturn(onPeopleSearchError)
            .subscribeBy(onError = { it.printStackTrace() }, onNext = { searchResults.value = it })
            .addTo(disposables)
    }

    fun searchArchive(query: String) {
        searchQuery.value = query
        // Kept outside disposables so clearing them in loadNextPage or searchPeople does not
        // cancel this request; searchAll cancels it, and the previous archive search is cancelled here.
        searchDisposable.dispose()
        searchDisposable = archiveSearchRepository.search(query).doOnSuccess { result ->
            nextUrl = result.nextPageUrl
        }.map { it.items }.map(buildArticleResults)
            .subscribe({ onArchiveSearchResult(query, it) }, {
                onArchiveSearchError(it)
            })
    }

    /**
     * On failure the list is emptied rather than keeping the rows of the previous query.
     */
    private fun onArchiveSearchError(error: Throwable) {
        Log.e(TAG, "Failed to search archives", error)
        searchResults.value = emptyList()
    }

    private fun onArchiveSearchResult(
        query: String, results: List<ListElement>
    ) {
        // A later invokeNextPageLoader call re-runs this same archive query from its first page.
        pendingNextPageLoader = { searchArchive(query) }
        searchResults.value = results
    }

    /**
     * nextUrl is captured before the request because the upstream doOnSuccess in
     * searchArchiveNextPage overwrites it first. The stored loader therefore points at the URL of
     * the page just appended.
     */
    fun loadNextPage() {
        disposables.clear()
        val localNextUrl = nextUrl
        appendArticles(searchArchiveNextPage().doOnSuccess { items ->
            prepareNextPage(localNextUrl, items)
        })
    }

    /**
     * Does nothing until some load has succeeded, and otherwise runs whichever loader was stored
     * last.
     */
    fun invokeNextPageLoader() {
        pendingNextPageLoader?.invoke()
    }

    /**
     * The stored loader clears the shared requests and appends the page at http; it does not
     * update nextUrl.
     */
    private fun prepareNextPage(
        http: String?, items: List<ArchiveItem>
    ) {

        pendingNextPageLoader = {
            disposables.clear()
            appendArticles(archiveSearchRepository.loadNextPage(http).map { it.items })
        }
    }

    private fun searchArchiveNextPage(): Single<List<ArchiveItem>> =
        archiveSearchRepository.loadNextPage(nextUrl).doOnSuccess { result ->
            nextUrl = result.nextPageUrl
        }.map { it.items }

    /**
     * Converts each item to a ContentElement and appends it after the current rows, starting from
     * an empty list if none are set yet; a failure replaces everything with an empty list.
     */
    private fun appendArticles(articles: Single<List<ArchiveItem>>) {
        val articleItems = articles.map(toArticleItems)
        articleItems.subscribeBy(onSuccess = { items ->
            val existingList = searchResults.value ?: listOf()
            searchResults.value = existingList.plus(items)
        }, onError = {
            Log.e(TAG, "Failed to get next list of archive items")
            searchResults.value = emptyList()
        }).addTo(disposables)
    }

    private val toArticleItems = { items: List<ArchiveItem> ->
        items.map {
            ListElement.ContentElement(it)
        }.toMutableList()
    }

    /**
     * Logs the error and returns an empty list, which is published as the people search result.
     */
    private val onPeopleSearchError: (Throwable) -> MutableList<ListElement> = { error ->
        AppLogger.logError(TAG, error)
        ArrayList()
    }

    /**
     * getOrNull()!! throws when the Result is a failure; searchPeople then turns that into an
     * empty list. People are not capped in this view.
     */
    private val buildPeopleResults = { input: Result<List<Friend>> ->
        val friends = input.getOrNull()!!
        mutableListOf<ListElement>().apply {
            if (friends.isNotEmpty()) {
                add(ListElement.LabelElement(membersTitle, null))
                addAll(friends.map { friend -> ListElement.FriendElement(friend) })
            } else {
                add(ListElement.LabelElement(membersTitle, membersNoResultsText))
            }
        }
    }

    /**
     * Either a titled list of articles or a single label carrying the no-results text.
     */
    private val buildArticleResults =
        { items: List<ArchiveItem> ->
            mutableListOf<ListElement>().apply {
                if (items.isNotEmpty()) {
                    add(ListElement.LabelElement(articlesTitle, null))
                    addAll(items.map { item -> ListElement.ContentElement(item) })
                } else if (items.isEmpty()) {
                    add(ListElement.LabelElement(articlesTitle, articlesNoResultsText))
                }
            }
        }

    private val extractHashtags = { value: Result<List<HashtagItem>> ->
        value.getOrThrow()
    }

    private val extractHashtagName = { value: Result<String> ->
        value.getOrThrow()
    }

    /**
     * True for any non-empty query, including one made only of whitespace.
     */
    fun hasSearchQuery() = searchQuery.value.isNullOrEmpty().not()

    /**
     * A blank URL counts as having no next page.
     */
    fun hasNextPage() = nextUrl.isNullOrBlank().not()

    companion object {
        private const val TAG = "SearchFragmentVM"
        // Number of members and articles shown in the combined search before the "see all" flag is
        // set.
        private const val SEARCH_MAX_RESULTS = 3
    }
}
