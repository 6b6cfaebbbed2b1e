/*
 * Declares the backend's upload endpoint for Retrofit; create builds the client from an already
 * configured Retrofit instance.
 */
package uk.co.valroro.disciple.backend.service.upload

import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.POST
import uk.co.valroro.disciple.core.service.posts.dto.S3UploadParametersDto

/** The backend's upload endpoint: temporary credentials for the media store. */
interface UploadServiceRetrofit {
    /**
     * The leading slash resolves the path from the base URL's host root, so any path in the base
     * URL is dropped.
     */
    @POST("/api/v1/federated_credentials")
    fun retrieveUploadParameters(): Single<S3UploadParametersDto>

    companion object {
        fun create(retrofit: Retrofit): UploadServiceRetrofit = retrofit.create(UploadServiceRetrofit::class.java)
    }
}
