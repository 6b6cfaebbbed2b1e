/*
 * Declares the push registration call: the DTO is serialized as the JSON body of a POST, and the
 * Single emits the raw response body without parsing it.
 */
package uk.co.valroro.disciple.backend.service.gcm

import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

/** The backend's push registration: where it sends this installation's notifications. */
interface GcmServiceRetrofit {
    @POST("/api/v1/push_registrations")
    fun registerForPush(@Body registration: PushRegistrationDto): Single<ResponseBody>

    /**
     * SerializedName sets the snake_case JSON keys that are sent, whatever the Kotlin property
     * names are.
     */
    class PushRegistrationDto(
        @SerializedName("app_id") val appId: String,
        @SerializedName("type") val type: String,
        @SerializedName("token") val token: String
    )

    companion object {
        fun create(retrofit: Retrofit): GcmServiceRetrofit = retrofit.create(GcmServiceRetrofit::class.java)
    }
}
