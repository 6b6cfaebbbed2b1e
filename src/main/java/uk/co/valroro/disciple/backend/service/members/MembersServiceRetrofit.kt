/*
 * create obtains MembersService's implementation from the supplied Retrofit, so its calls use that
 * instance's base URL and converters.
 */
package uk.co.valroro.disciple.backend.service.members

import membersservice.MembersService
import retrofit2.Retrofit

/** Retrofit's client of MembersService's endpoints. */
interface MembersServiceRetrofit : MembersService {
    companion object {
        fun create(retrofit: Retrofit): MembersServiceRetrofit = retrofit.create(MembersServiceRetrofit::class.java)
    }
}
