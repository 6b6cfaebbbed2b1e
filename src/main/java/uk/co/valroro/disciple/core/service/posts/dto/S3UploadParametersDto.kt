package uk.co.valroro.disciple.core.service.posts.dto

/** Where and with which temporary credentials to upload media (/api/v1/federated_credentials). */
class S3UploadParametersDto(
    val bucketName: String? = null,
    val policy: PolicyDto? = null,
    val credentials: CredentialsDto? = null
) {
    class PolicyDto(val region: String? = null, val keyPrefix: String? = null)

    class CredentialsDto(val accessKeyId: String? = null, val secretAccessKey: String? = null, val sessionToken: String? = null)
}
