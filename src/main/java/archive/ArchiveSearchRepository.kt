package archive

import app.archive.ArchiveItem
import paywall.GetPaywall
import paywall.Paywall
import paywall.optionalIfBilling
import retrofit2.Retrofit
import uk.co.valroro.disciple.core.service.subscription.dto.OwnedProductsDto
import uk.co.valroro.feature.archive.data.ArchiveServiceRetrofit
import uk.co.valroro.feature.archive.data.PurserApi

/**
 * Holds no paging state: each call returns a page result, and the caller continues through its
 * nextPageUrl.
 */
class ArchiveSearchRepository(
    retrofit: Retrofit,
    private val archiveItemMapper: ArchiveItemMapper,
    private val getPaywall: GetPaywall) {

    private val archiveService: ArchiveServiceRetrofit = retrofit.create(ArchiveServiceRetrofit::class.java)
    private val purserApi: PurserApi = retrofit.create(PurserApi::class.java)

    fun search(term: String): od.u_2<ArchivePageResult> {
        return applyPaywall(archiveService.archiveSearch(term))
    }

    fun loadNextPage(nextPageUrl: String?): od.u_2<ArchivePageResult> {
        // A null or blank link gives an empty result with a null nextPageUrl, so no request is
        // made once the results run out.
        return if (nextPageUrl.isNullOrBlank()) {
            od.u_2.r(ArchivePageResult())
        } else {
            applyPaywall(archiveService.getNextPage(nextPageUrl))
        }
    }

    /**
     * The paywall is resolved first, then owned products, then the page itself, because every item
     * mapping needs both.
     */
    private fun applyPaywall(internalRequest: od.u_2<ArchiveFilesDto>): od.u_2<ArchivePageResult> {
        return getPaywall.optionalIfBilling()
            .z(oe.a_2.c())
            .l { paywall -> fetchPageWithProducts(internalRequest, paywall) }
    }

    private fun fetchPageWithProducts(
        internalRequest: od.u_2<ArchiveFilesDto>,
        paywall: Paywall
    ): od.u_2<ArchivePageResult> {
        return purserApi.ownedProducts()
            .z(oe.a_2.c())
            .l { ownedProducts -> mapPageWithProducts(internalRequest, paywall, ownedProducts) }
    }

    private fun mapPageWithProducts(
        internalRequest: od.u_2<ArchiveFilesDto>,
        paywall: Paywall,
        ownedProducts: OwnedProductsDto
    ): od.u_2<ArchivePageResult> {
        return internalRequest
            .z(oe.a_2.c())
            .s { dto -> toPage(paywall, ownedProducts, dto) }
    }

    private fun toPage(
        paywall: Paywall,
        ownedProducts: OwnedProductsDto,
        dto: ArchiveFilesDto
    ): ArchivePageResult {
        val nextPageUrl = dto.meta?.next
        // A response without items gives an empty page rather than an error.
        val posts = dto.items.orEmpty().map { archiveItemMapper.toArchiveItem(it, paywall, ownedProducts) }
        return ArchivePageResult(items = posts, nextPageUrl = nextPageUrl)
    }

    data class ArchivePageResult(
        val items: List<ArchiveItem> = emptyList(),
        val nextPageUrl: String? = null
    ) {
        override fun toString(): String = "Result(items=$items, nextPageUrl=$nextPageUrl)"
    }
}
