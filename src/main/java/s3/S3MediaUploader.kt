/*
 * Uploads an in-memory image or video to S3 with temporary session credentials and reports the
 * outcome through a ResultFuture. upload picks the content type, and createClient builds a new
 * client per upload from the supplied region and credentials. startUpload writes the bytes under a
 * prefixed unique key, forwards progress, and settles the future from SDK progress events.
 */
package s3

import android.content.Context
import com.amazonaws.ClientConfiguration
import com.amazonaws.event.ProgressEvent
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.ObjectMetadata
import com.amazonaws.services.s3.model.PutObjectRequest
import ij.ResultFuture
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import postsbackend.MediaUploader
import uk.co.valroro.disciple.core.service.posts.dto.S3UploadParametersDto
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileDto
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileResultDto
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileTypeDto
import vl.ProgressListener
import uk.co.valroro.lippert.R

class S3MediaUploader(private val context: Context) : MediaUploader {

    override fun upload(uploadParametersDto: S3UploadParametersDto,
                        uploadMediaFileDto: UploadMediaFileDto,
                        progressListener: ProgressListener?): ResultFuture<UploadMediaFileResultDto> {
        // Only IMAGE and VIDEO are uploaded, as JPEG and MP4 respectively. Any other type returns
        // an already failed future without contacting S3.
        return when (uploadMediaFileDto.type) {
            UploadMediaFileTypeDto.IMAGE -> startUpload("image/jpeg", uploadParametersDto, uploadMediaFileDto, progressListener)
            UploadMediaFileTypeDto.VIDEO -> startUpload("video/mp4", uploadParametersDto, uploadMediaFileDto, progressListener)
            else -> ResultFuture<UploadMediaFileResultDto>().also { it.fail(RuntimeException("Invalid image type")) }
        }
    }

    private fun createClient(parameters: S3UploadParametersDto): AmazonS3Client {
        val region: String = parameters.policy?.region ?: ""
        val client = AmazonS3Client(
            SessionCredentials(parameters),
            Region.getRegion(region),
            ClientConfiguration()
        )
        // The media store is AWS's, unless the setting s3_endpoint (or the system property
        // lippert.s3.endpoint) names another address, which is then addressed by path.
        val endpoint = System.getProperty("lippert.s3.endpoint") ?: context.getString(R.string.s3_endpoint)
        // The two flags are always opposite. Acceleration is on only for the default AWS endpoint,
        // and path-style access is on only for a configured endpoint.
        val options: S3ClientOptions  = S3ClientOptions
            .builder()
            .setAccelerateModeEnabled(endpoint.isEmpty())
            .setPathStyleAccess(endpoint.isNotEmpty())
            .build()

        client.setS3ClientOptions(options)
        if (endpoint.isNotEmpty()) client.setEndpoint(endpoint)

        return client
    }

    private fun startUpload(contentType: String,
                            parameters: S3UploadParametersDto,
                            mediaFile: UploadMediaFileDto, progressListener: ProgressListener?): ResultFuture<UploadMediaFileResultDto> {
        val logger = Logger.getLogger("com.amazonaws.request")
        logger.level = Level.FINEST
        val transferUtility = createClient(parameters)
        // A fresh UUID per call keeps keys distinct when the same file name is uploaded more than
        // once.
        val fileId = UUID.randomUUID().toString()

        // S3 Key pattern: user_specified_prefix/generated_fileid_user_provided_filename
        // ex: artist1/acc807d5-560d-41ff-ac3e-49554c20c56a_file.jpeg
        val key = "${parameters.policy?.keyPrefix}/${fileId}_${mediaFile.fileName}"
        // baos must be set. A null value throws NullPointerException here, before any request is
        // built.
        val baos = mediaFile.baos!!
        val metadata = ObjectMetadata().apply {
            // The length is declared from the buffer up front, so the SDK does not have to read
            // the stream to learn its size.
            contentLength = baos.size().toLong()
            this.contentType = contentType
        }
        val bucket = parameters.bucketName
        val result = ResultFuture<UploadMediaFileResultDto>()
        val putObjectRequest = PutObjectRequest(bucket, key, baos.toByteArray().inputStream(), metadata)

        // Running total of bytes sent. Each event carries only the bytes since the previous event.
        var accumulatedProgress = 0L
        putObjectRequest.generalProgressListener = com.amazonaws.event.ProgressListener { progressEvent ->
            accumulatedProgress += progressEvent.bytesTransferred
            val progress: Double = if (accumulatedProgress <= 0L) {
                0.0
            } else {
                // Progress is the fraction of the buffer sent, e.g. 250 of 1000 bytes gives 0.25.
                accumulatedProgress.toDouble() / baos.size().toDouble()
            }
            progressListener?.onProgress(progress)
            // Only the failure, cancel and completion codes settle the future. Other events just
            // report progress.
            when (progressEvent.eventCode) {
                ProgressEvent.FAILED_EVENT_CODE, ProgressEvent.PART_FAILED_EVENT_CODE -> result.fail(RuntimeException("Upload failed"))
                ProgressEvent.CANCELED_EVENT_CODE -> result.fail(RuntimeException("Upload canceled"))
                ProgressEvent.COMPLETED_EVENT_CODE -> result.complete(
                    UploadMediaFileResultDto(fileId, bucket, key)
                )
            }
        }

        // putObject blocks until the request ends, so the listener has normally settled result
        // before it is returned. An exception thrown by putObject reaches the caller instead of
        // failing result.
        transferUtility.putObject(putObjectRequest)
        return result
    }

}
