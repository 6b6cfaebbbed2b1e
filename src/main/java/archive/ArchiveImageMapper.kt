/*
 * Turns the backend's archive file and image records into the app's PostImage and ImageFromApi
 * values. ArchiveMetadataMapper uses the image overload for a meta's cover and secondary images. A
 * null input gives null.
 */
package archive

import images.ImageVersionMapper
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.disciple.core.kernel.model.value.PostImage
import uk.co.valroro.disciple.core.service.common.CommonImageVersionsDto

/** An archive item's file, and the images of its details, as the app shows them. */
class ArchiveImageMapper {
    /**
     * A missing id becomes 0 and a missing hidden-date flag becomes false. Missing commentable and
     * likeable flags become true, so the item allows both unless the backend says otherwise.
     */
    fun toPostImage(file: ArchiveFile?): PostImage? = file?.let {
        PostImage(
            id = it.id ?: 0L, fileUrl = it.url, publicUrl = it.publicUrl, displayUrl = it.displayUrl,
            duration = it.duration, imageFromApi = it.image?.let(::toImage), publishedAt = it.publishedAt,
            hidePublishedDate = it.hidePublishedDate ?: false, commentable = it.commentable ?: true, likeable = it.likeable ?: true
        )
    }

    fun toPostImage(image: CommonImageVersionsDto?): PostImage? = image?.let { PostImage(id = it.id, imageFromApi = toImage(it)) }

    /**
     * The image's numeric id becomes its string form, and its versions go through
     * ImageVersionMapper.
     */
    private fun toImage(dto: CommonImageVersionsDto) = ImageFromApi(dto.id.toString(), ImageVersions2(ImageVersionMapper.toVersions(dto.versions)))
}
