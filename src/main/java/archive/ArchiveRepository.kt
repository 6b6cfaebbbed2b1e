/*
 * Loads archive folders, single folders and paged file lists, turns each DTO into an ArchiveItem
 * using the current paywall and the user's owned products, and feeds the lists into one shared
 * pagination relay. Each request resolves the paywall through optionalIfBilling first, then
 * fetches owned products, then makes the archive call, with network work subscribed on the io
 * scheduler. Successful lists are saved in ArchiveCache under a folder id, tag or page link. When
 * the archive call itself fails, the cached list for that key is returned instead. Paywall or
 * owned-products failures reach observeErrors, and results are read through observePagination.
 */
package archive

import android.app.Application
import app.archive.ArchiveItem
import pagination.PaginationRelay
import pagination.PaginationRelayImpl
import pagination.Resource
import paywall.GetPaywall
import paywall.Paywall
import paywall.optionalIfBilling
import retrofit2.Retrofit
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.feature.archive.data.ArchiveServiceRetrofit
import uk.co.valroro.feature.archive.data.PurserApi
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class ArchiveRepository(
    application: Application,
    retrofit: Retrofit,
    private val archiveItemMapper: ArchiveItemMapper,
    private val getPaywall: GetPaywall
) {

    private val archiveService: ArchiveServiceRetrofit = retrofit.create(ArchiveServiceRetrofit::class.java)
    private val purserApi: PurserApi = retrofit.create(PurserApi::class.java)

    /**
     * Shared by fetchFolder, fetchFiles and fetchNextPage: setItems replaces the list, appendPage
     * extends it, and the next-page link used by fetchNextPage is stored here.
     */
    private val pagination: PaginationRelay<ArchiveItem> = PaginationRelayImpl()
    /**
     * A PublishSubject keeps no history, so an observer that subscribes after an error never
     * receives it.
     */
    private val errorSubject: PublishSubject<BasicError> = PublishSubject.create()
    private val archiveCache = ArchiveCache(application)

    fun fetchFolder(archiveFolderId: String): Disposable {
        val folderRequest = getPaywall.optionalIfBilling()
            .flatMap { paywall ->
                fetchArchiveFolders(archiveFolderId, paywall)
            }
        // The error handler comes first and the success handler second. The caller owns the
        // returned Disposable and must dispose it to cancel the request.
        return folderRequest.subscribeBy({ errorSubject.onNext(BasicError(it)) }, pagination::setItems)
    }

    /**
     * Owned products are fetched before the folder request. onErrorReturn wraps only the folder
     * call, so a failed owned-products call is not replaced by cached items and goes on to
     * errorSubject. A null items list maps to an empty list.
     */
    private fun fetchArchiveFolders(archiveFolderId: String, paywall: Paywall): Single<List<ArchiveItem>> {
        return purserApi.ownedProducts()
            .subscribeOn(Schedulers.io())
            .flatMap { ownedProducts ->
                archiveService.getArchiveFolders(archiveFolderId)
                    .subscribeOn(Schedulers.io())
                    .map { archiveFoldersDto ->
                        archiveFoldersDto.items
                            ?.map { archiveItemMapper.toArchiveItem(it, paywall, ownedProducts) }
                            .orEmpty()
                    }
                    .doOnSuccess { items ->
                        archiveCache.saveItems(items, archiveFolderId)
                    }
                    // Falls back to the cached items when the request fails
                    .onErrorReturn { archiveCache.getItems(archiveFolderId) }
            }
    }

    /**
     * The result is cached under the folder id. Nothing runs until the caller subscribes.
     */
    fun getFolder(archiveFolderId: String) = getItem(archiveService.getArchiveFolder(archiveFolderId), archiveFolderId)

    /**
     * query is used only as the cache key. There is no cache fallback here, so failures from any
     * step reach the subscriber. The Maybe completes empty when the paywall step succeeds but the
     * response has no data.
     */
    private fun getItem(request: Single<ArchiveFolderDto>, query: String) =
        getPaywall.optionalIfBilling().flatMapMaybe { paywall ->
            request
                .subscribeOn(Schedulers.io())
                .toMaybe()
                .flatMap { item ->
                    purserApi.ownedProducts()
                        .subscribeOn(Schedulers.io())
                        .flatMapMaybe { ownedProducts ->
                            // Completes empty when the response holds no item
                            Maybe.fromCallable {
                                item.data?.let { archiveItemMapper.toArchiveItem(it, paywall, ownedProducts) }
                            }
                        }
                }
                .doOnSuccess { items -> archiveCache.saveItem(items, query) }
        }

    fun getTaggedFolder(tag: String) = getItem(archiveService.getTaggedArchiveFolder(tag), tag)

    /**
     * Relies on a link stored earlier by fetchFiles through setNextPageLink. With no link, or a
     * blank one, no request is made and an already-disposed Disposable is returned.
     */
    fun fetchNextPage(archiveFolderId: String): Disposable {
        val meta = pagination.getNextPageLink()
        if (meta.isNullOrBlank()) {
            return Disposables.disposed()
        }
        val nextPageRequest = getPaywall.optionalIfBilling()
            .flatMap { paywall ->
                purserApi.ownedProducts()
                    .subscribeOn(Schedulers.io())
                    .flatMap { ownedProducts ->
                        archiveService.getNextPage(meta)
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe { pagination.startLoading() }
                            .map { response ->
                                val archiveItems = response.items
                                    ?.map { archiveItemMapper.toArchiveItem(it, paywall, ownedProducts) }
                                    .orEmpty()
                                // The response meta is kept with the items so the subscriber can
                                // pass the following link on to appendPage.
                                archiveItems to response.meta
                            }
                            // The page is cached under its page link
                            .doOnSuccess { (items, _) ->
                                archiveCache.saveItems(items, meta)
                            }
                            .onErrorReturn {
                                // On failure, the cached page is paired with a null meta, so
                                // appendPage receives a null next link.
                                val cached = archiveCache.getItems(meta)
                                cached to null
                            }
                    }
            }
        // next?.next takes the link out of the meta, giving null when the meta is null.
        return nextPageRequest.subscribeBy({ errorSubject.onNext(BasicError(it)) },
            { (archiveItems, next) -> pagination.appendPage(archiveItems, next?.next) }
        )
    }

    /**
     * The next-page link is stored before mapping, and only when the request succeeds. On a cache
     * fallback the earlier link is kept. Items are cached under the folder id, the same key
     * fetchFolder uses, so the two calls overwrite each other's cached lists.
     */
    fun fetchFiles(archiveFolderId: String, pageToken: String?): Disposable {
        val filesRequest = getPaywall.optionalIfBilling()
            .flatMap { paywall ->
                purserApi.ownedProducts()
                    .subscribeOn(Schedulers.io())
                    .flatMap { ownedProducts ->
                        archiveService.getArchiveFiles(archiveFolderId, pageToken)
                            .subscribeOn(Schedulers.io())
                            .doOnSuccess { pagination.setNextPageLink(it.meta?.next) }
                            .map { dto ->
                                dto.items
                                    ?.map { archiveItemMapper.toArchiveItem(it, paywall, ownedProducts) }
                                    .orEmpty()
                            }
                            .doOnSuccess { items ->
                                archiveCache.saveItems(items, archiveFolderId)
                            }
                            .onErrorReturn {
                                val cached =
                                    archiveCache.getItems(archiveFolderId)
                                cached
                            }
                    }
            }
        return filesRequest.subscribeBy({ errorSubject.onNext(BasicError(it)) }, pagination::setItems)
    }

    /**
     * Results from the fetch methods arrive here as the relay's Resource updates, not as return
     * values.
     */
    fun observePagination(): Observable<Resource<ArchiveItem>> = pagination.observe()

    /**
     * Delivers errors from fetchFolder, fetchNextPage and fetchFiles.
     */
    fun observeErrors(): Observable<BasicError> = errorSubject
}
