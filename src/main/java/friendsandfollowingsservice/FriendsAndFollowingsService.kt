package friendsandfollowingsservice

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import uk.co.valroro.disciple.core.kernel.model.entity.Friend

/** The backend's lists of a member: their friends, and the members they follow. */
interface FriendsAndFollowingsService {
    @GET("/api/v1/users/{userId}/friends")
    fun friends(@Path("userId") userId: Long): Single<List<Friend>>

    @GET("/api/v1/users/{userId}/following")
    fun followings(@Path("userId") userId: Long): Single<List<Friend>>
}
