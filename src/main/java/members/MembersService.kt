package members

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.repository.members.model.entity.GroupMembershipRequest

/** The backend's members. */
interface MembersService {
    /** The community's members, the newest first. */
    @GET("/api/v1/users")
    fun members(): Single<MembersPage>

    /** A group's members, the newest first: all, its admins ([role] "admin") or the member's friends ([relationship] "friend"). */
    @GET("/api/v1/groups/{key}/members")
    fun groupMembers(@Path("key") groupKey: String, @Query("role") role: String? = null, @Query("relationship") relationship: String? = null): Single<MembersPage>

    /** The members who liked a post. */
    @GET("/api/v1/posts/{id}/likes")
    fun postLikes(@Path("id") postId: String): Single<MembersPage>

    /** The members who go to an event. */
    @GET("/api/v1/events/{id}/attendees")
    fun eventAttendees(@Path("id") eventId: String): Single<MembersPage>

    /** A further page of members, at the address that the page before gave. */
    @GET
    fun membersPage(@Url url: String): Single<MembersPage>

    @GET("/api/v1/groups/{key}/membership_requests")
    fun membershipRequests(@Path("key") groupKey: String): Single<RequestsPage>

    @GET
    fun membershipRequestsPage(@Url url: String): Single<RequestsPage>

    @POST("/api/v1/groups/{key}/membership_requests/{userId}/acceptance")
    fun acceptMembershipRequest(@Path("key") groupKey: String, @Path("userId") userId: String): Completable

    @DELETE("/api/v1/groups/{key}/membership_requests/{userId}")
    fun declineMembershipRequest(@Path("key") groupKey: String, @Path("userId") userId: String): Completable

    /** Joins the group, or asks to where it is private. */
    @POST("/api/v1/groups/{key}/membership")
    fun join(@Path("key") groupKey: String, @retrofit2.http.Body body: Map<String, String>): Single<uk.co.valroro.disciple.core.kernel.model.entity.Group>

    @DELETE("/api/v1/groups/{key}/membership")
    fun leave(@Path("key") groupKey: String): Completable

    @DELETE("/api/v1/groups/{key}/membership_request")
    fun cancelRequest(@Path("key") groupKey: String): Completable

    @GET("/api/v1/members/search")
    fun search(@retrofit2.http.QueryMap params: Map<String, String>): Single<uk.co.valroro.disciple.core.repository.members.model.entity.MembersSearchResponse>

    @GET
    fun searchPage(@Url url: String): Single<uk.co.valroro.disciple.core.repository.members.model.entity.MembersSearchResponse>

    class MembersPage(val members: List<Friend> = emptyList(), val meta: Meta? = null)

    class RequestsPage(@SerializedName("membership_requests") val requests: List<GroupMembershipRequest> = emptyList(), val meta: Meta? = null)

    class Meta(val next: String? = null)
}
