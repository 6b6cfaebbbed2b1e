/*
 * Holds one archive entry as Gson reads it from JSON, with each property bound to its wire key
 * through @SerializedName. Every property is nullable and defaults to null, so a missing key
 * leaves a null that ArchiveItemMapper later replaces with a default. Overriding
 * subscriptionPlanRestrictions makes the object a SubscriptionRestrictionsDto, so it can be passed
 * straight to the subscription plan filter.
 */
package archive

import app.billing.SubscriptionRestrictionsDto
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class ArchiveItemDto(
    @SerializedName("id")
    val id: Long? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("file_type")
    val fileType: String? = null,
    @SerializedName("file")
    val file: ArchiveFile? = null,
    @SerializedName("meta")
    val meta: ArchiveMeta? = null,
    @SerializedName("has_nested_folders")
    val hasNestedFolders: Boolean? = null,
    @SerializedName("view_type")
    val viewType: String? = null,
    @SerializedName("product_name")
    val productName: String? = null,
    @SerializedName("content_tags")
    val contentTags: List<String>? = null,
    @SerializedName("published_at")
    val publishedAt: DateTime? = null,
    @SerializedName("display_url")
    val displayUrl: String? = null,
    @SerializedName("downloadable")
    val downloadable: Boolean? = null,
    @SerializedName("hide_names")
    val hideNames: Boolean? = null,
    @SerializedName("premium_only")
    val premiumOnly: Boolean? = null,
    @SerializedName("subscription_plan_restrictions")
    override val subscriptionPlanRestrictions: List<SubscriptionRestrictionsDto.PlanRestrictionDto>? = null
) : SubscriptionRestrictionsDto
