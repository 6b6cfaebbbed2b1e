package archive

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import uk.co.valroro.disciple.core.service.common.CommonImageVersionsDto

/** An archive item's file as the backend sends it. */
class ArchiveFile(
    val id: Long? = null,
    val url: String? = null,
    @SerializedName("public_url") val publicUrl: String? = null,
    @SerializedName("display_url") val displayUrl: String? = null,
    val duration: Int? = null,
    val image: CommonImageVersionsDto? = null,
    @SerializedName("published_at") val publishedAt: DateTime? = null,
    @SerializedName("hide_published_date") val hidePublishedDate: Boolean? = null,
    val commentable: Boolean? = null,
    val likeable: Boolean? = null
)

/** An archive item's details as the backend sends them. */
class ArchiveMeta(
    val description: String? = null,
    @SerializedName("cover_image") val coverImage: CommonImageVersionsDto? = null,
    @SerializedName("secondary_image") val secondaryImage: CommonImageVersionsDto? = null,
    val duration: Long? = null,
    @SerializedName("artist_name") val artistName: String? = null,
    @SerializedName("android_link_url") val androidLinkUrl: String? = null,
    @SerializedName("links_appear_native") val linksAppearNative: Boolean? = null,
    @SerializedName("links_shareable") val linksShareable: Boolean? = null,
    @SerializedName("spotify_url") val spotifyUrl: String? = null,
    @SerializedName("apple_music_url") val appleMusicUrl: String? = null
)

/** A page's link to the next one. */
class ArchivePageMeta(val next: String? = null)

/** A folder's items, or a search's, one page of them. */
class ArchiveFilesDto(val items: List<ArchiveItemDto>? = null, val meta: ArchivePageMeta? = null)

/** One folder. */
class ArchiveFolderDto(val data: ArchiveItemDto? = null)
