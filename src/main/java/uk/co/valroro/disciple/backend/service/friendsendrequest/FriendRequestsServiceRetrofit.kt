/*
 * create returns Retrofit's runtime proxy for FriendRequestsService, so requests use the base URL,
 * HTTP client and converters of the instance passed in.
 */
package uk.co.valroro.disciple.backend.service.friendsendrequest

import friendrequestsservice.FriendRequestsService
import retrofit2.Retrofit

/** Retrofit's client of FriendRequestsService's endpoints. */
interface FriendRequestsServiceRetrofit : FriendRequestsService {
    companion object {
        fun create(retrofit: Retrofit): FriendRequestsServiceRetrofit = retrofit.create(FriendRequestsServiceRetrofit::class.java)
    }
}
