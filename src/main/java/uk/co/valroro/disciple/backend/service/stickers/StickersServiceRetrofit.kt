/*
 * StickersService's calls run through the proxy that create gets from the Retrofit passed in,
 * using its converters.
 */
package uk.co.valroro.disciple.backend.service.stickers

import stickersservice.StickersService
import retrofit2.Retrofit

/** Retrofit's client of StickersService's endpoints. */
interface StickersServiceRetrofit : StickersService {
    companion object {
        fun create(retrofit: Retrofit): StickersServiceRetrofit = retrofit.create(StickersServiceRetrofit::class.java)
    }
}
