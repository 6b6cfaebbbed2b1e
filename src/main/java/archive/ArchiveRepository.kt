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

/**
 * Loads archive folders and files into one shared pagination, mapping each item against the
 * current paywall and the owned products.
 */
class ArchiveRepository(
    application: Application,
    retrofit: Retrofit,
    private val archiveItemMapper: ArchiveItemMapper,
    private val getPaywall: GetPaywall
) {

    private val archiveService: ArchiveServiceRetrofit = retrofit.create(ArchiveServiceRetrofit::class.java)
    private val purserApi: PurserApi = retrofit.create(PurserApi::class.java)

    private val pagination: PaginationRelay<ArchiveItem> = PaginationRelayImpl()
    /**
     * Errors from the fetch methods go here rather than to their callers and are read through
     * observeErrors.
     */
    private val errorSubject: pe.b_2<BasicError> = pe.b_2.M0()
    private val archiveCache = ArchiveCache(application)

    /**
     * The fetched folder items replace the pagination items, and errors are emitted as BasicError.
     */
    fun fetchFolder(archiveFolderId: String): sd.c_2 {
        val folderRequest = getPaywall.optionalIfBilling()
            .l { paywall ->
                fetchArchiveFolders(archiveFolderId, paywall)
            }
        return ne.d_2.g(folderRequest, { errorSubject.e(BasicError(it)) }, pagination::setItems)
    }

    /**
     * Owned products are fetched before the folder request because mapping each item needs them as
     * well as the paywall. A null items list maps to an empty list, and results are cached under
     * the folder id.
     */
    private fun fetchArchiveFolders(archiveFolderId: String, paywall: Paywall): od.u_2<List<ArchiveItem>> {
        return purserApi.ownedProducts()
            .z(oe.a_2.c())
            .l { ownedProducts ->
                archiveService.getArchiveFolders(archiveFolderId)
                    .z(oe.a_2.c())
                    .s { archiveFoldersDto ->
                        archiveFoldersDto.items
                            ?.map { archiveItemMapper.toArchiveItem(it, paywall, ownedProducts) }
                            .orEmpty()
                    }
                    .i { items ->
                        archiveCache.saveItems(items, archiveFolderId)
                    }
                    // Falls back to the cached items when the request fails
                    .v { archiveCache.getItems(archiveFolderId) }
            }
    }

    /**
     * Items are cached under the folder id here and under the tag in getTaggedFolder.
     */
    fun getFolder(archiveFolderId: String) = getItem(archiveService.getArchiveFolder(archiveFolderId), archiveFolderId)

    /**
     * The paywall and owned products are both obtained before mapping, since each item's mapping
     * takes both.
     */
    private fun getItem(request: od.u_2<ArchiveFolderDto>, query: String) =
        getPaywall.optionalIfBilling().n { paywall ->
            request
                .z(oe.a_2.c())
                .C()
                .i { item ->
                    purserApi.ownedProducts()
                        .z(oe.a_2.c())
                        .n { ownedProducts ->
                            // Completes empty when the response holds no item
                            od.j_2.l {
                                item.data?.let { archiveItemMapper.toArchiveItem(it, paywall, ownedProducts) }
                            }
                        }
                }
                .f { items -> archiveCache.saveItem(items, query) }
        }

    fun getTaggedFolder(tag: String) = getItem(archiveService.getTaggedArchiveFolder(tag), tag)

    fun fetchNextPage(archiveFolderId: String): sd.c_2 {
        val meta = pagination.getNextPageLink()
        // With no next-page link there is nothing left to load, so no request is made.
        if (meta.isNullOrBlank()) {
            return sd.d_2.a()
        }
        val nextPageRequest = getPaywall.optionalIfBilling()
            .l { paywall ->
                purserApi.ownedProducts()
                    .z(oe.a_2.c())
                    .l { ownedProducts ->
                        archiveService.getNextPage(meta)
                            .z(oe.a_2.c())
                            .h { pagination.startLoading() }
                            .s { response ->
                                val archiveItems = response.items
                                    ?.map { archiveItemMapper.toArchiveItem(it, paywall, ownedProducts) }
                                    .orEmpty()
                                // Keeps the response meta next to the mapped items so the next
                                // link can still be read afterwards.
                                archiveItems to response.meta
                            }
                            // The page is cached under its page link
                            .i { (items, _) ->
                                archiveCache.saveItems(items, meta)
                            }
                            .v {
                                val cached = archiveCache.getItems(archiveFolderId)
                                // A cached result carries no meta, so appendPage receives a null
                                // next link.
                                cached to null
                            }
                    }
            }
        // Failures are wrapped in BasicError and sent to observeErrors; a page is appended
        // together with the next link from its meta, which is null when the response has none.
        return ne.d_2.g(
            nextPageRequest,
            { errorSubject.e(BasicError(it)) },
            { (archiveItems, next) -> pagination.appendPage(archiveItems, next?.next) }
        )
    }

    fun fetchFiles(archiveFolderId: String, pageToken: String?): sd.c_2 {
        val filesRequest = getPaywall.optionalIfBilling()
            .l { paywall ->
                purserApi.ownedProducts()
                    .z(oe.a_2.c())
                    .l { ownedProducts ->
                        archiveService.getArchiveFiles(archiveFolderId, pageToken)
                            .z(oe.a_2.c())
                            .i { pagination.setNextPageLink(it.meta?.next) }
                            .s { dto ->
                                dto.items
                                    ?.map { archiveItemMapper.toArchiveItem(it, paywall, ownedProducts) }
                                    .orEmpty()
                            }
                            .i { items ->
                                archiveCache.saveItems(items, archiveFolderId)
                            }
                            .v {
                                val cached =
                                    archiveCache.getItems(archiveFolderId)
                                cached
                            }
                    }
            }
        // Results replace the current pagination items instead of being appended to them.
        return ne.d_2.g(filesRequest, { errorSubject.e(BasicError(it)) }, pagination::setItems)
    }

    fun observePagination(): od.o_2<Resource<ArchiveItem>> = pagination.observe()

    fun observeErrors(): od.o_2<BasicError> = errorSubject
}
