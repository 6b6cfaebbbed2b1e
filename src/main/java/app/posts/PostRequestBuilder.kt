/*
 * Collects the keys of uploaded media files, sorted into videos and images, then builds the
 * CreatePostRequestDto that carries those keys with the post's text, options, mentions and link.
 * addUploadedFile takes one finished upload at a time, and toDto should come after all of them,
 * since it copies the lists as they stand. DefaultUploadListener ignores progress.
 */
package app.posts

import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFileType
import uk.co.valroro.disciple.core.service.posts.dto.CreatePostRequestDto
import uk.co.valroro.disciple.core.service.posts.dto.PostRequestOptionsDto
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileResultDto
import upload.UploadListener
import upload.UploadedFiles

/** A new post's request: the media uploaded for it, then its text, options, mentions and link. */
class PostRequestBuilder : UploadedFiles {
    private val images = mutableListOf<String>()
    private val videos = mutableListOf<String>()

    /**
     * Every type other than VIDEO counts as an image, so its key goes to images.
     */
    override fun addUploadedFile(file: UploadMediaFile, result: UploadMediaFileResultDto) {
        if (file.type == UploadMediaFileType.VIDEO) videos.add(result.key) else images.add(result.key)
    }

    /**
     * The lists are copied, so uploads added later do not change a DTO that was already built.
     */
    fun toDto(post: String, options: PostRequestOptionsDto, mentions: List<Long>, link: String?) =
        CreatePostRequestDto(post, options, mentions, images.toList(), videos.toList(), link)
}

/** An upload that nobody watches. */
class DefaultUploadListener : UploadListener {
    override fun onProgress(progress: Int) = Unit
}
