/*
 * Retrofit endpoint for the publish key; Gson maps the JSON field publish_key onto PublishKeyDto.
 */
package pubnub

import com.google.gson.annotations.SerializedName
import io.reactivex.Observable
import retrofit2.http.GET

interface PubNubService {
    @GET("/api/v1/pubnub/publish_key")
    fun publishKey(): Observable<PublishKeyDto>

    class PublishKeyDto(@SerializedName("publish_key") val publishKey: String?)
}
