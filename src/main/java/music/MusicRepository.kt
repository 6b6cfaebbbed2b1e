package music

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import requests.MusicAlbumRequest
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum

/** The community's music: its albums and tracks. */
interface MusicRepository {
    fun getAlbums(): Single<List<MusicAlbum>>

    /** The tracks of album [albumId], loaded when the request starts. */
    fun getAlbumRequest(albumId: String): MusicAlbumRequest

    fun getAlbum(albumId: Long): Observable<MusicAlbum>
}
