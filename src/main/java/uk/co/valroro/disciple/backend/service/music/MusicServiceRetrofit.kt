/*
 * create lets the given Retrofit build MusicService's client, with that instance's base URL and
 * converters.
 */
package uk.co.valroro.disciple.backend.service.music

import musicservice.MusicService
import retrofit2.Retrofit

/** Retrofit's client of MusicService's endpoints. */
interface MusicServiceRetrofit : MusicService {
    companion object {
        fun create(retrofit: Retrofit): MusicServiceRetrofit = retrofit.create(MusicServiceRetrofit::class.java)
    }
}
