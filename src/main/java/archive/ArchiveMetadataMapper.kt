/*
 * Copies an ArchiveMeta's text fields into the app's Metadata2 as they are, and hands both images
 * to ArchiveImageMapper, which returns null for a missing one.
 */
package archive

import uk.co.valroro.disciple.core.kernel.model.value.Metadata2

/** An archive item's details as the app shows them. */
class ArchiveMetadataMapper(private val archiveImageMapper: ArchiveImageMapper) {
    /**
     * Missing link flags become false.
     */
    fun toMetadata(meta: ArchiveMeta) = Metadata2(
        description = meta.description,
        coverImage = archiveImageMapper.toPostImage(meta.coverImage),
        secondaryImage = archiveImageMapper.toPostImage(meta.secondaryImage),
        duration = meta.duration,
        artistName = meta.artistName,
        androidLinkUrl = meta.androidLinkUrl,
        linksAppearNative = meta.linksAppearNative ?: false,
        linksShareable = meta.linksShareable ?: false,
        spotifyUrl = meta.spotifyUrl,
        appleMusicUrl = meta.appleMusicUrl
    )
}
