/*
 * Retrofit generates this interface's implementation when create is called, which ties
 * FriendAccountService's calls to the given instance's base URL and converters.
 */
package uk.co.valroro.disciple.backend.service.friendaccount

import friendaccountservice.FriendAccountService
import retrofit2.Retrofit

/** Retrofit's client of FriendAccountService's endpoints. */
interface FriendAccountServiceRetrofit : FriendAccountService {
    companion object {
        fun create(retrofit: Retrofit): FriendAccountServiceRetrofit = retrofit.create(FriendAccountServiceRetrofit::class.java)
    }
}
