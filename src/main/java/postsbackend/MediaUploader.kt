/*
 * Declares one upload call, which takes the upload parameters and the file's details and returns a
 * future of the result, with an optional progress listener.
 */
package postsbackend

import ij.ResultFuture
import uk.co.valroro.disciple.core.service.posts.dto.S3UploadParametersDto
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileDto
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileResultDto
import vl.ProgressListener

/** Puts a media file into the media store. */
interface MediaUploader {
    /**
     * Passing null for the progress listener is allowed by the signature.
     */
    fun upload(
        uploadParametersDto: S3UploadParametersDto,
        uploadMediaFileDto: UploadMediaFileDto,
        progressListener: ProgressListener?
    ): ResultFuture<UploadMediaFileResultDto>
}
