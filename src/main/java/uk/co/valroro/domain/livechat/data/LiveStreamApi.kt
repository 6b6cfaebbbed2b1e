/*
 * Declares the Retrofit calls for a live stream: setting its status by PUT or PATCH, fetching its
 * playback URLs, creating it, and reporting how many viewers watch.
 */
package uk.co.valroro.domain.livechat.data

import app.livestream2.ApiResponse
import app.livestream2.CreateStreamRequest
import app.livestream2.LiveStreamStatus
import app.livestream2.ViewersCountDto
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** The backend's live streams: their state, their addresses and their audience. */
interface LiveStreamApi {
    @PUT("/api/v1/live_streams/{id}/status")
    fun putLiveStreamStatus(
        @Path("id") id: Long,
        @Query("status") status: LiveStreamStatus,
        @Query("is_playing") isPlaying: Boolean?,
        @Query("broadcast_id") broadcastId: String?
    ): Single<ApiResponse>

    @PATCH("/api/v1/live_streams/{id}/status")
    fun updateLiveStreamStatus(
        @Path("id") id: Long,
        @Query("status") status: LiveStreamStatus,
        @Query("is_playing") isPlaying: Boolean?,
        @Query("broadcast_id") broadcastId: String?
    ): Single<ApiResponse>

    @GET("/api/v1/live_streams/{id}/url")
    fun fetchLiveStreamUrl(@Path("id") id: Long): Single<DataResponse<StreamUrlDto>>

    @POST("/api/v1/live_streams")
    fun createLiveStream(@Body request: CreateStreamRequest): Single<DataResponse<CreatedStreamDto>>

    /**
     * Response<Unit> lets the caller read the status code; Retrofit emits it for error statuses
     * too instead of failing the Single.
     */
    @POST("/api/v1/live_streams/{id}/viewers")
    fun postViewersCount(@Path("id") id: Long, @Body viewers: ViewersCountDto): Single<Response<Unit>>

    /**
     * The backend's wrapper under data; data is null when the key is absent.
     */
    class DataResponse<T>(@SerializedName("data") val data: T? = null)

    class StreamUrlDto(@SerializedName("url") val url: String? = null, @SerializedName("hd_url") val hdUrl: String? = null)

    class CreatedStreamDto(
        @SerializedName("stream_id") val streamId: String? = null,
        @SerializedName("publish_url") val publishUrl: String? = null
    )
}
