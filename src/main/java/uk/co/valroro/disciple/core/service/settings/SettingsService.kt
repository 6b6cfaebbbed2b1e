/*
 * Declares the Retrofit calls for the member's notification blocks, settings and display name;
 * each annotation gives the HTTP method and path, and Gson's names shape the bodies.
 */
package uk.co.valroro.disciple.core.service.settings

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.PUT
import uk.co.valroro.disciple.core.service.settings.dto.NotificationBlocksRequestDto
import uk.co.valroro.disciple.core.service.settings.dto.NotificationBlocksResponseDto

/** The backend's settings of the member. */
interface SettingsService {
    @GET("/api/v1/notification_blocks")
    fun notificationBlocks(): Single<NotificationBlocksResponseDto>

    @PUT("/api/v1/notification_blocks")
    fun updateNotificationBlocks(@Body request: NotificationBlocksRequestDto): Single<NotificationBlocksResponseDto>

    /**
     * A Call rather than an Rx type, so the caller chooses whether to execute or enqueue it.
     */
    @GET("/api/v1/settings")
    fun settings(): Call<SettingsDto>

    @PATCH("/api/v1/settings")
    fun updateSettings(@Body settings: Map<String, @JvmSuppressWildcards Any>): Completable

    /** The member's name as others see it; a name that another member holds is refused (422). */
    @PUT("/api/v1/account")
    fun changeName(@Body name: NameParamDto): Completable

    class NameParamDto(val displayName: String)

    class SettingsDto(@SerializedName("push_enabled") val pushEnabled: Boolean?)
}
