/*
 * Converts an ArchiveItemDto into the app's ArchiveItem, filling null fields with defaults and
 * deciding what access the item needs. toArchiveItem hands metadata, image, view mode and type to
 * their own mappers, then takes one of two access paths: a non-blank product name is checked
 * against owned purchases, and otherwise the item's plan restrictions, its premiumOnly flag and
 * the paywall decide.
 */
package archive

import app.archive.ArchiveItem
import app.archive.ArchiveItemType
import app.archive.ArchiveViewMode
import app.billing.SubscriptionPlanMapper2
import paywall.Paywall
import uk.co.valroro.disciple.core.service.subscription.dto.OwnedProductsDto

class ArchiveItemMapper(
    private val archiveMetadataMapper: ArchiveMetadataMapper,
    private val archiveImageMapper: ArchiveImageMapper,
    private val getRequiredSubscription: SubscriptionPlanMapper2
) {

    fun toArchiveItem(
        archiveItemDto: ArchiveItemDto,
        paywall: Paywall,
        ownedProducts: OwnedProductsDto
    ): ArchiveItem {

        // A missing id maps to "0", so every item without an id gets that same id.
        val id = archiveItemDto.id?.toString() ?: "0"
        val name = archiveItemDto.name ?: ""
        val meta = archiveItemDto.meta?.let { archiveMetadataMapper.toMetadata(it) }
        val image = archiveImageMapper.toPostImage(archiveItemDto.file)
        val viewMode = ArchiveViewMode.fromViewType(archiveItemDto.viewType)
        val type = ArchiveItemType.fromFileType(archiveItemDto.fileType)
        val hasNestedFolders = archiveItemDto.hasNestedFolders ?: false
        val downloadable = archiveItemDto.downloadable ?: false
        val hideNames = archiveItemDto.hideNames ?: false
        val productName = archiveItemDto.productName
        // The product name takes priority: when it is set, plan restrictions and premiumOnly are
        // never consulted. For example, an unowned productName "x" gives InAppPurchase("x") even
        // if premium_only is false.
        val premiumStatus = if (productName.isNullOrBlank()) {
            resolveSubscriptionAccess(archiveItemDto, paywall)
        } else {
            resolveProductAccess(ownedProducts, productName)
        }

        val contentTags = archiveItemDto.contentTags ?: emptyList()

        val publishedAt = archiveItemDto.publishedAt
        val displayUrl = archiveItemDto.displayUrl

        // Arguments are positional, so their order must match the ArchiveItem constructor; the two
        // false values and the null are the same for every archive item.
        return ArchiveItem(
            id,
            premiumStatus,
            name,
            type,
            image,
            meta,
            hasNestedFolders,
            viewMode,
            contentTags,
            publishedAt,
            displayUrl,
            false,
            false,
            downloadable,
            null,
            hideNames
        )
    }

    private fun resolveProductAccess(
        ownedProducts: OwnedProductsDto,
        productName: String
    ): ArchiveItem.PremiumStatus {
        return if (ownedProducts.contains(productName)) {
            ArchiveItem.PremiumStatus.Free.instance
        } else {
            ArchiveItem.PremiumStatus.InAppPurchase(productName)
        }
    }

    private fun resolveSubscriptionAccess(
        archiveItemDto: ArchiveItemDto,
        paywall: Paywall
    ): ArchiveItem.PremiumStatus {
        val accessOnly = archiveItemDto.premiumOnly
        // Plan restrictions take priority over premiumOnly. If the filter finds no plans for this
        // paywall the item is free; otherwise the status carries the plans that unlock it.
        return if (archiveItemDto.hasRestrictions()) {
            val subscriptions = getRequiredSubscription.filterSubscriptionPlans(paywall, archiveItemDto)
            if (subscriptions.isEmpty()) {
                ArchiveItem.PremiumStatus.Free.instance
            } else {
                ArchiveItem.PremiumStatus.Subscription(subscriptions)
            }
        } else if (accessOnly == true) {
            // Premium-only items are free once the paywall is passed
            if (paywall.isClosed()) {
                ArchiveItem.PremiumStatus.Free.instance
            } else {
                ArchiveItem.PremiumStatus.createDefault()
            }
        } else {
            // Reached when there are no restrictions and premiumOnly is false or null, so null
            // counts as not premium.
            ArchiveItem.PremiumStatus.Free.instance
        }
    }
}
