package musicservice

import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET
import retrofit2.http.Path
import uk.co.valroro.disciple.core.service.music.dto.MusicArchiveItemsDto

/** The backend's community's albums and their tracks: audio items of the archive. */
interface MusicService {
    @GET("api/v1/music/albums")
    fun getAlbums(): Single<MusicArchiveItemsDto>

    @GET("api/v1/music/albums/{id}/tracks")
    fun getTracks(@Path("id") albumId: String): Single<MusicArchiveItemsDto>
}
