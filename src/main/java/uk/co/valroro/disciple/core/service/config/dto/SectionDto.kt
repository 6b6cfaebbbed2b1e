package uk.co.valroro.disciple.core.service.config.dto

import com.google.gson.annotations.SerializedName

/** An entry of the app's menu, as the backend's configuration lists it: what it opens, and its unread badge. */
data class SectionDto(
    val title: String? = null,
    val type: SectionType? = null,
    @SerializedName("wall_id") val wallId: String? = null,
    val link: String? = null,
    val url: String? = null,
    @SerializedName("archive_folder_id") val archiveFolderId: Long? = null,
    @SerializedName("folder_id") val folderId: Long? = null,
    val badge: String? = null
) {
    @Suppress("EnumEntryName")
    enum class SectionType { home, wall, fanwall, onefeed, immersive_wall, live, events, archive, music, friends, members, merchandise, support, web, deeplink }
}

/** The app's menu, as the configuration lists it. */
class AppSections(private val sections: List<SectionDto>) {
    /** The sections that have what their kind needs (a wall its id, a web page its address); the others are left out. */
    fun getWellFormedSections() = sections.filter { section ->
        when (section.type) {
            null -> false
            SectionDto.SectionType.wall, SectionDto.SectionType.fanwall, SectionDto.SectionType.immersive_wall -> section.wallId != null
            SectionDto.SectionType.web -> !section.url.isNullOrBlank()
            SectionDto.SectionType.archive -> section.archiveFolderId != null
            else -> true
        }
    }
}
