/*
 * Backs the members directory screen: it pages member search results into items, resolves a
 * conversation for a user id, and holds the active filters aside while the user is away.
 * fetchMembers builds the search from the filters current at subscription time and stores the
 * returned next url. It then maps the page either into a fresh list or onto the list already held
 * in items, and loadNextPage follows the stored url until it is null. storeFilters,
 * saveCachedItems and clearCachedItems share cachedItems to take filters out of FiltersDataSource
 * and later put them back.
 */
package members.directory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import conversation.ConversationRepository as ConversationsRepository
import events.Event
import memberfilters.FilterOption
import memberfilters.FiltersDataSource
import filters.MembersSearchParamFactory
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import members.MembersRepository as Navigator
import app.host.CommentHost
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation
import uk.co.valroro.disciple.core.repository.members.model.entity.MembersSearchResponse

class MembersDirectoryVM(
    private val membersRepository: Navigator,
    private val filtersDataSource: FiltersDataSource,
    private val conversationsRepository: ConversationsRepository,
    private val memberDirectoryListItemFactory: DirectoryItem.Factory,
    private val membersSearchParamFactory: MembersSearchParamFactory
) : ViewModel(), CommentHost {
    private val disposables = CompositeDisposable()
    private val conversationMutable = MutableLiveData<Event<Conversation>>()
    private val messageMutable = MutableLiveData<Event<String>>()
    private val itemsMutable = MutableLiveData<List<DirectoryItem>>()

    val conversation: LiveData<Event<Conversation>> = conversationMutable
    val messageUpdates: LiveData<Event<String>> = messageMutable
    val items: LiveData<List<DirectoryItem>> = itemsMutable

    private var nextUrl: String? = null
    private var pageDisposable: Disposable? = null
    private var cachedItems: List<FilterOption>? = null
    private val cachedItemsMutable: MutableLiveData<CommentHost.HostMessage> = MutableLiveData()
    override val message get() = cachedItemsMutable

    /**
     * A user id that does not parse as a Long is logged and ends the chain with nothing posted.
     * Otherwise each conversation result posts either the user id to messageUpdates (left side) or
     * the conversation to conversation (right side).
     */
    fun loadMembers(userId: String) {
        disposables.add(Maybe.fromCallable { listOf(userId.toLong()) }
            .doOnError(::logError)
            .onErrorComplete()
            .flatMapObservable { userIds ->
                conversationsRepository.getConversationByIds(userIds)
                    .doOnNext { result ->
                        result.fold(
                            { messageMutable.postValue(Event(userId)) },
                            { conversation ->
                                conversationMutable.postValue(Event(conversation))
                            }
                        )
                    }
                    .ignoreElements()
                    .toObservable<Unit>()
            }
            .subscribe({ }, ::logError))
    }

    fun loadNextPage() {
        // A completed or failed request reports disposed, so only one still in flight blocks a new
        // page. Because nextUrl starts null, the first page must come from reload.
        if (pageDisposable?.isDisposed == false) return
        val nextUrl = this.nextUrl
        if (nextUrl == null) {
            "End reached cachedMembersItems=${getCachedMembers().size}"

            return
        }

        "Loading next url=$nextUrl"

        fetchMembers(this.nextUrl)
    }

    fun fetchMembers(url: String?) {
        val firstPage = url == null

        // Removing from the CompositeDisposable also disposes the previous page request, so a
        // reload cancels a pending page before its result can overwrite the new list.
        pageDisposable?.let { disposables.remove(it) }
        disposables.add(Single.defer {
            val param = membersSearchParamFactory.create(filtersDataSource.getFilters())
            membersRepository.search(param, url)
        }
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                // The next url is stored before mapping, so a last page with a null next url stops
                // further loadNextPage calls.
                nextUrl = it.data.nextUrl
            }
            .map { mapResponse(firstPage, it) }
            .subscribe(
                {
                    // The repository answers on the main thread; postValue serves either way.
                    itemsMutable.postValue(it)
                },
                ::logError
            ).also { pageDisposable = it })
    }

    private fun mapResponse(
        firstPage: Boolean,
        searchResponse: MembersSearchResponse
    ): List<DirectoryItem> {
        // The first page replaces the list, while later pages go to appendItems together with the
        // list currently held in items.
        return if (firstPage) {
            memberDirectoryListItemFactory.createItems(searchResponse)
        } else {
            memberDirectoryListItemFactory.appendItems(
                searchResponse,
                getCachedMembers()
            )
        }
    }

    fun storeFilters() {
        // The list is copied before the source is cleared, so the stored filters survive
        // setFilters(emptyList()).
        cachedItems = ArrayList(filtersDataSource.getFilters())
        filtersDataSource.setFilters(emptyList())
    }

    override fun onCleared() {
        // This disposes every tracked request, including the current page, and also empties the
        // filter source.
        disposables.clear()
        filtersDataSource.clear()
    }

    fun getCachedMembers(): List<DirectoryItem> = itemsMutable.value ?: emptyList()

    fun reload() {
        fetchMembers(null)
    }

    /** The filters screen opens with the filters that were stored on leaving the directory. */
    fun onFiltersOpened() = saveCachedItems()

    fun clearCachedItems() {
        cachedItems = null
    }

    fun saveCachedItems() {
        // Nothing happens when no filters were stored or when clearCachedItems has dropped them.
        cachedItems?.let {
            filtersDataSource.setFilters(
                it
            )
        }
    }

    companion object {
        internal val TAG = MembersDirectoryVM::class.java.simpleName
    }
}
