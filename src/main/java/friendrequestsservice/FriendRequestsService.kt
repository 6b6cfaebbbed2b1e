/*
 * Declares the backend's endpoints for friendship between the signed-in member and others: reading
 * the requests received, answering them, sending or taking back one's own request, and
 * unfriending, following, blocking and reporting. Each action returns a Completable with no body
 * to read, so a caller learns only success or failure, and EventTrackerImpl supplies the member's
 * id as the answer.
 */
package friendrequestsservice

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Single
import friendrequests.FriendRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import uk.co.valroro.disciple.core.kernel.model.entity.Friend

/** The friend requests that other members sent to the signed-in member. */
interface FriendRequestsService {
    /**
     * EventTrackerImpl counts a null list in this reply as zero pending requests.
     */
    @GET("/api/v1/friend_requests")
    fun friendRequests(): Single<FriendRequestsDto>

    /** Makes the two members friends, with a conversation between them. */
    @POST("/api/v1/friend_requests/{userId}/acceptance")
    fun accept(@Path("userId") userId: Long): Completable

    /**
     * Deletes a request received from the member, whereas cancel deletes the one the signed-in
     * member sent.
     */
    @DELETE("/api/v1/friend_requests/{userId}")
    fun ignore(@Path("userId") userId: Long): Completable

    /** The signed-in member's own request to the member, taken back. */
    @DELETE("/api/v1/users/{userId}/friend_request")
    fun cancel(@Path("userId") userId: Long): Completable

    @POST("/api/v1/users/{userId}/friend_request")
    fun send(@Path("userId") userId: Long): Completable

    @DELETE("/api/v1/friends/{userId}")
    fun unfriend(@Path("userId") userId: String): Completable

    /**
     * Shares its path with unfollow; only the method differs.
     */
    @POST("/api/v1/users/{userId}/follow")
    fun follow(@Path("userId") userId: String): Completable

    @DELETE("/api/v1/users/{userId}/follow")
    fun unfollow(@Path("userId") userId: String): Completable

    @POST("/api/v1/users/{userId}/block")
    fun block(@Path("userId") userId: String): Completable

    @POST("/api/v1/users/{userId}/reports")
    fun report(@Path("userId") userId: String, @Body report: FriendRequest): Completable

    class FriendRequestsDto(@SerializedName("friend_requests") val friendRequests: List<Friend>?)
}
