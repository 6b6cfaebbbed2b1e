/*
 * Models one entry of an archive listing, read from JSON through Gson field names, that can be a
 * folder, file or media item with a premium requirement. The nested PremiumStatus decides access
 * and the required plan, which feed toMusicAlbum and outside lock checks. Preview, cover and
 * duration lookups each try the attached file first and the metadata second. The companion builds
 * a local "downloaded" folder recognised later by isSentinelItem. Download state and the
 * redirected URL are the only mutable fields, and equals and hashCode read them too, so an item's
 * hash changes after any setter runs.
 */
package app.archive

import android.content.Context
import com.google.gson.annotations.SerializedName
import app.viewmodel.Identifiable
import org.joda.time.DateTime
import app.billing.domain.AccountSource
import serialization.PremiumStatusAnnotation
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.Metadata2
import uk.co.valroro.disciple.core.kernel.model.value.PostImage
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum
import uk.co.valroro.lippert.R
import java.util.ArrayList
import java.util.concurrent.TimeUnit

@Suppress("MemberVisibilityCanBePrivate")
class ArchiveItem(
    @SerializedName("id")
    private val itemId: String,
    @PremiumStatusAnnotation
    @SerializedName("premium_status")
    private val premiumStatus: PremiumStatus = PremiumStatus.Free,
    @SerializedName("name")
    private val name: String,
    @SerializedName("file_type")
    private val fileType: ArchiveItemType = ArchiveItemType.FOLDER,
    @SerializedName("file")
    private val image: PostImage? = null,
    @SerializedName("meta")
    private val meta: Metadata2? = null,
    @SerializedName("has_nested_folders")
    private val hasNestedFolders: Boolean = false,
    @SerializedName("view_type")
    private val viewType: ArchiveViewMode = ArchiveViewMode.LIST,
    @SerializedName("content_tags")
    private val contentTags: List<String> = emptyList(),
    @SerializedName("published_at")
    private val publishedAt: DateTime? = null,
    @SerializedName("display_url")
    private val displayUrl: String? = null,
    @SerializedName("is_being_downloaded")
    private var isBeingDownloaded: Boolean = false,
    @SerializedName("is_downloaded")
    private var isDownloaded: Boolean = false,
    @SerializedName("downloadable")
    private val downloadable: Boolean = false,
    @SerializedName("redirected_url")
    private var redirectedUrl: String? = null,
    @SerializedName("hide_names")
    private val hideNames: Boolean = false
) : Identifiable {

    /**
     * Sealed, so each when over it must cover Free, Subscription and InAppPurchase, and a new
     * subtype forces every such when to be updated.
     */
    sealed class PremiumStatus {
        /**
         * Returns the same singleton; there is only ever one Free object.
         */
        object Free : PremiumStatus() { val instance: Free get() = this }

        data class Subscription(
            val requiredPlans: List<AccountSource>
        ) : PremiumStatus()

        data class InAppPurchase(val productName: String) : PremiumStatus()

        companion object PremiumStatusFactory {
            /**
             * The default status is a subscription that requires exactly one plan, the default
             * AccountSource.
             */
            fun createDefault(): PremiumStatus = Subscription(listOf(AccountSource.Companion.createDefault()))
        }

        /**
         * Free yields null, an in-app purchase yields the default plan, and a subscription yields
         * its first plan. Subscription(emptyList()) also yields null, so it looks like Free to any
         * caller that only checks for a plan.
         */
        fun toPlanRequirement(): AccountSource? = when (this) {
            Free -> null
            is InAppPurchase -> AccountSource.Companion.createDefault()
            is Subscription -> requiredPlans.firstOrNull()
        }

        /**
         * Only the Free object counts as free; isActive and isStreamable repeat this test, so
         * every paid item is neither active nor streamable here.
         */
        val isFree: Boolean get() = this is Free

        /** The member may open and download the item. */
        val isActive: Boolean get() = isFree

        /** The plan that the item asks for; none when it is free. */
        val source: AccountSource? get() = toPlanRequirement()

        /** The plan whose lock a search result shows; none for a free item. */
        val account: AccountSource? get() = source

        fun isStreamable(): Boolean = isFree
    }

    /**
     * The downloaded folder uses the id "-4365", which isSentinelItem checks, so the two must stay
     * in step.
     */
    companion object ArchiveItemFactory {
        // Virtual folder that groups the items stored on the device
        fun createDownloadedFolder(context: Context) = ArchiveItem(
            "-4365",
            PremiumStatus.Free,
            context.getString(R.string.downloaded),
            ArchiveItemType.UNKNOWN,
            viewType = ArchiveViewMode.LIST,
            contentTags = emptyList(),
            hasNestedFolders = true,
            isDownloaded = false,
            downloadable = false,
            hideNames = false
        )
    }

    /**
     * Satisfies Identifiable with the serialized "id" value.
     */
    override val id: String
        get() = itemId

    fun toMusicAlbum(): MusicAlbum {
        // The last argument is true only for Subscription, so in-app purchase items become albums
        // that are not flagged as premium.
        return MusicAlbum(id, name, fileType.value, image, meta, premiumStatus is PremiumStatus.Subscription)
    }

    /**
     * Only video and audio count; images and documents do not.
     */
    fun isMediaType(): Boolean {
        return fileType == ArchiveItemType.VIDEO || fileType == ArchiveItemType.AUDIO
    }

    @JvmField
    val hasImageVersions = findPreviewImage()?.versions != null

    fun hasDownloadableType(): Boolean {
        val documentType = fileType == ArchiveItemType.DOCUMENT
        val audioType = fileType == ArchiveItemType.AUDIO
        val folderType = fileType == ArchiveItemType.FOLDER
        val imageType = fileType == ArchiveItemType.IMAGE
        // Needs both the server's downloadable flag and one of four types. Video and unknown items
        // are never downloadable, so the sentinel folder (UNKNOWN, downloadable false) is excluded
        // twice over.
        return downloadable && (documentType || audioType || folderType || imageType)
    }

    fun collectImages(): List<ImageFromApi> {
        // File images come before cover images and duplicates are kept. With neither source
        // present the result is an empty list.
        val result: MutableList<ImageFromApi> = ArrayList()
        if (image != null) {
            result.addAll(image.imagesFromApi)
        }
        val coverImage = meta?.coverImage
        if (coverImage != null) {
            result.addAll(coverImage.imagesFromApi)
        }
        return result
    }

    fun findPreviewImage(): ImageFromApi? {
        if (image != null) {
            val imageFromApi = image.imageFromApi
            // The file's own image wins only when it has at least one version; an empty versions
            // list falls through to the nested image.
            if (imageFromApi != null && !imageFromApi.versions.versions.isEmpty()) {
                return imageFromApi
            }
            // Once a nested image exists its imageFromApi is returned even when it is null, and
            // the metadata cover is not consulted.
            if (image.image != null) {
                return image.image?.imageFromApi
            }
        }
        // Reached only when there is no file, or when the file has neither a usable image nor a
        // nested one.
        return meta?.coverImage?.imageFromApi
    }

    // Metadata durations are converted from milliseconds; the file's duration is returned as it is
    fun getDurationSeconds(): Int {
        val time = meta?.duration
        if (time == null) {
            // The file duration is used only when the metadata has none; with both absent the
            // result is 0.
            return image?.duration ?: 0
        }
        val millis = time.toLong()
        // Truncates: 90500 ms becomes 90 seconds.
        return TimeUnit.MILLISECONDS.toSeconds(millis).toInt()
    }

    /**
     * A redirected URL set through setRedirectedUrl overrides the file URL; null only when both
     * are absent.
     */
    fun getFileUrl(): String? = redirectedUrl ?: image?.fileUrl
    fun getItemIdValue(): String = id
    fun getFile(): PostImage? = image
    fun getFileType(): ArchiveItemType = fileType
    fun hasImageVersionsFlag(): Boolean = hasImageVersions
    fun hasNestedFolders(): Boolean = hasNestedFolders
    fun isHideNames(): Boolean = hideNames
    fun getMeta(): Metadata2? = meta
    fun getName(): String = name
    fun getPremiumStatus(): PremiumStatus = premiumStatus
    fun getRedirectedUrl(): String? = redirectedUrl
    fun getViewType(): ArchiveViewMode = viewType
    fun isBeingDownloaded(): Boolean = isBeingDownloaded
    fun isDownloadable(): Boolean = downloadable
    fun isDownloaded(): Boolean = isDownloaded
    /**
     * Compares with the id used by createDownloadedFolder.
     */
    fun isSentinelItem(): Boolean = getItemIdValue() == "-4365"

    /**
     * Changes a field used by equals and hashCode, so the item may no longer match copies taken
     * before the call.
     */
    fun setBeingDownloaded(newValue: Boolean) {
        isBeingDownloaded = newValue
    }

    fun setDownloaded(newValue: Boolean) {
        isDownloaded = newValue
    }

    fun setRedirectedUrl(newValue: String?) {
        redirectedUrl = newValue
    }

    /**
     * Each parameter defaults to the current value, so callers name only what changes. The result
     * is a new instance, and the original's mutable fields are not affected by later changes to
     * the copy.
     */
    fun copyWith(
            itemId: String = this.itemId,
            premiumStatus: PremiumStatus = this.premiumStatus,
            name: String = this.name,
            fileType: ArchiveItemType = this.fileType,
            image: PostImage? = this.image,
            meta: Metadata2? = this.meta,
            hasNestedFolders: Boolean = this.hasNestedFolders,
            viewType: ArchiveViewMode = this.viewType,
            contentTags: List<String> = this.contentTags,
            publishedAt: DateTime? = this.publishedAt,
            displayUrl: String? = this.displayUrl,
            isBeingDownloaded: Boolean = this.isBeingDownloaded,
            isDownloaded: Boolean = this.isDownloaded,
            downloadable: Boolean = this.downloadable,
            redirectedUrl: String? = this.redirectedUrl,
            hideNames: Boolean = this.hideNames
    ): ArchiveItem {
        return ArchiveItem(
            itemId = itemId,
            premiumStatus = premiumStatus,
            name = name,
            fileType = fileType,
            image = image,
            meta = meta,
            hasNestedFolders = hasNestedFolders,
            viewType = viewType,
            contentTags = contentTags,
            publishedAt = publishedAt,
            displayUrl = displayUrl,
            isBeingDownloaded = isBeingDownloaded,
            isDownloaded = isDownloaded,
            downloadable = downloadable,
            redirectedUrl = redirectedUrl,
            hideNames = hideNames
        )
    }

    /**
     * Compares all sixteen constructor fields, including the mutable download flags and redirected
     * URL; hasImageVersions is derived from image and meta and is left out.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ArchiveItem) return false
        if (id != other.id) return false
        if (premiumStatus != other.premiumStatus) return false
        if (name != other.name) return false
        if (fileType != other.fileType) return false
        if (image != other.image) return false
        if (meta != other.meta) return false
        if (hasNestedFolders != other.hasNestedFolders) return false
        if (viewType != other.viewType) return false
        if (contentTags != other.contentTags) return false
        if (publishedAt != other.publishedAt) return false
        if (displayUrl != other.displayUrl) return false
        if (isBeingDownloaded != other.isBeingDownloaded) return false
        if (isDownloaded != other.isDownloaded) return false
        if (downloadable != other.downloadable) return false
        if (redirectedUrl != other.redirectedUrl) return false
        if (hideNames != other.hideNames) return false
        return true
    }

    override fun hashCode(): Int {
        // Reads the same sixteen fields as equals, so equal items hash equally. Nullable fields
        // add 0 when null and booleans add 1 or 0, each step multiplying the running value by 31.
        var result = id.hashCode()
        result = 31 * result + premiumStatus.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + fileType.hashCode()
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (meta?.hashCode() ?: 0)
        result = 31 * result + (if (hasNestedFolders) 1 else 0)
        result = 31 * result + viewType.hashCode()
        result = 31 * result + contentTags.hashCode()
        result = 31 * result + (publishedAt?.hashCode() ?: 0)
        result = 31 * result + (displayUrl?.hashCode() ?: 0)
        result = 31 * result + (if (isBeingDownloaded) 1 else 0)
        result = 31 * result + (if (isDownloaded) 1 else 0)
        result = 31 * result + (if (downloadable) 1 else 0)
        result = 31 * result + (redirectedUrl?.hashCode() ?: 0)
        result = 31 * result + (if (hideNames) 1 else 0)
        return result
    }

    override fun toString(): String {
        // The image appears under the label "file", matching its serialized field name rather than
        // the property name.
        return "ArchiveItem(id=${id}, premiumStatus=${premiumStatus}, name=${name}, fileType=${fileType}, file=${image}, meta=${meta}, hasNestedFolders=${hasNestedFolders}, viewType=${viewType}, contentTags=${contentTags}, publishedAt=${publishedAt}, displayUrl=${displayUrl}, isBeingDownloaded=${isBeingDownloaded}, isDownloaded=${isDownloaded}, downloadable=${downloadable}, redirectedUrl=${redirectedUrl}, hideNames=${hideNames})"
    }
}
