/*
 * Declares the activity endpoints as a Retrofit interface, which ActivitiesServiceImpl forwards
 * to. The leading slash makes each path resolve from the host root of the base URL.
 */
package activitiesservice

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The backend's notification centre: the member's activities. */
interface ActivitiesService {
    @GET("/api/v1/activities")
    fun activities(): Single<ActivitiesDto>

    /**
     * Marks a single activity as read; [id] comes from ActivityDto.id.
     */
    @POST("/api/v1/activities/{id}/read")
    fun markAsRead(@Path("id") id: String): Completable

    @POST("/api/v1/activities/read")
    fun markAllAsRead(): Completable

    class ActivitiesDto(val activities: List<ActivityDto>?)

    /**
     * Every field except id may be missing in the JSON, so callers must handle nulls.
     */
    class ActivityDto(
        val id: String,
        val text: String?,
        val seen: Boolean?,
        @SerializedName("image_url") val imageUrl: String?,
        @SerializedName("user_id") val userId: String?,
        @SerializedName("happened_at") val happenedAt: String?,
        val action: String?,
        @SerializedName("action_v2") val actionV2: String?
    )
}
