/*
 * Passes the upload parameters' temporary access key, secret key and session token to the S3
 * client, and returns an empty string for any missing value.
 */
package s3

import com.amazonaws.auth.AWSSessionCredentials
import uk.co.valroro.disciple.core.service.posts.dto.S3UploadParametersDto

class SessionCredentials(private val parameters: S3UploadParametersDto) : AWSSessionCredentials {
    override fun getAWSAccessKeyId() = parameters.credentials?.accessKeyId ?: ""

    override fun getSessionToken() = parameters.credentials?.sessionToken ?: ""

    override fun getAWSSecretKey() = parameters.credentials?.secretAccessKey ?: ""
}
