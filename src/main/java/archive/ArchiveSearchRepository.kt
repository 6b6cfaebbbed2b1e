/*
 * Runs archive searches and follows their next-page links, turning each page into an
 * ArchivePageResult built with the current paywall and owned products. applyPaywall resolves the
 * paywall, fetchPageWithProducts fetches owned products, mapPageWithProducts runs the given
 * request, and toPage maps its DTO. Results are delivered on the Android main thread. Nothing is
 * cached, and every error goes to the subscriber.
 */
package archive

import app.archive.ArchiveItem
import paywall.GetPaywall
import paywall.Paywall
import paywall.optionalIfBilling
import retrofit2.Retrofit
import uk.co.valroro.disciple.core.service.subscription.dto.OwnedProductsDto
import uk.co.valroro.feature.archive.data.ArchiveServiceRetrofit
import uk.co.valroro.feature.archive.data.PurserApi
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class ArchiveSearchRepository(
    retrofit: Retrofit,
    private val archiveItemMapper: ArchiveItemMapper,
    private val getPaywall: GetPaywall) {

    private val archiveService: ArchiveServiceRetrofit = retrofit.create(ArchiveServiceRetrofit::class.java)
    private val purserApi: PurserApi = retrofit.create(PurserApi::class.java)

    fun search(term: String): Single<ArchivePageResult> {
        return applyPaywall(archiveService.archiveSearch(term))
    }

    /**
     * A null or blank link returns an empty result with a null nextPageUrl and makes no network
     * call, so paging ends there.
     */
    fun loadNextPage(nextPageUrl: String?): Single<ArchivePageResult> {
        return if (nextPageUrl.isNullOrBlank()) {
            Single.just(ArchivePageResult())
        } else {
            applyPaywall(archiveService.getNextPage(nextPageUrl))
        }
    }

    /**
     * The request is passed in unsubscribed and runs only after the paywall and owned products
     * have been resolved, because each step is chained with flatMap.
     */
    private fun applyPaywall(internalRequest: Single<ArchiveFilesDto>): Single<ArchivePageResult> {
        return getPaywall.optionalIfBilling()
            .subscribeOn(Schedulers.io())
            .flatMap { paywall -> fetchPageWithProducts(internalRequest, paywall) }
            // the search sets its results as they come, on the main thread
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
    }

    private fun fetchPageWithProducts(
        internalRequest: Single<ArchiveFilesDto>,
        paywall: Paywall
    ): Single<ArchivePageResult> {
        return purserApi.ownedProducts()
            .subscribeOn(Schedulers.io())
            .flatMap { ownedProducts -> mapPageWithProducts(internalRequest, paywall, ownedProducts) }
    }

    private fun mapPageWithProducts(
        internalRequest: Single<ArchiveFilesDto>,
        paywall: Paywall,
        ownedProducts: OwnedProductsDto
    ): Single<ArchivePageResult> {
        return internalRequest
            .subscribeOn(Schedulers.io())
            .map { dto -> toPage(paywall, ownedProducts, dto) }
    }

    private fun toPage(
        paywall: Paywall,
        ownedProducts: OwnedProductsDto,
        dto: ArchiveFilesDto
    ): ArchivePageResult {
        // A missing meta or next gives a null nextPageUrl, which makes the following loadNextPage
        // return an empty page.
        val nextPageUrl = dto.meta?.next
        val posts = dto.items.orEmpty().map { archiveItemMapper.toArchiveItem(it, paywall, ownedProducts) }
        return ArchivePageResult(items = posts, nextPageUrl = nextPageUrl)
    }

    data class ArchivePageResult(
        val items: List<ArchiveItem> = emptyList(),
        val nextPageUrl: String? = null
    ) {
        /**
         * Replaces the generated toString so the output starts with "Result" instead of the class
         * name.
         */
        override fun toString(): String = "Result(items=$items, nextPageUrl=$nextPageUrl)"
    }
}
