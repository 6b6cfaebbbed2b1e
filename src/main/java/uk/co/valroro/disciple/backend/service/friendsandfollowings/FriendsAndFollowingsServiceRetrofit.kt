/*
 * Gives FriendsAndFollowingsService an implementation backed by Retrofit: create asks the supplied
 * Retrofit for a proxy, and calls then go through that instance's client, base URL and converters.
 */
package uk.co.valroro.disciple.backend.service.friendsandfollowings

import friendsandfollowingsservice.FriendsAndFollowingsService
import retrofit2.Retrofit

/** Retrofit's client of FriendsAndFollowingsService's endpoints. */
interface FriendsAndFollowingsServiceRetrofit : FriendsAndFollowingsService {
    companion object {
        fun create(retrofit: Retrofit): FriendsAndFollowingsServiceRetrofit = retrofit.create(FriendsAndFollowingsServiceRetrofit::class.java)
    }
}
