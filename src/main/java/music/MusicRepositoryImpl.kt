/*
 * Maps the music service's archive items to albums on the io scheduler; album lists and track
 * lists both pass through toAlbum, and a single album is picked out of the full album list.
 */
package music

import archive.ArchiveImageMapper
import archive.ArchiveItemDto
import archive.ArchiveMetadataMapper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import musicservice.MusicService
import requests.MusicAlbumRequest
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum

class MusicRepositoryImpl(private val musicService: MusicService) : MusicRepository {
    private val imageMapper = ArchiveImageMapper()
    private val metadataMapper = ArchiveMetadataMapper(imageMapper)

    override fun getAlbums(): Single<List<MusicAlbum>> =
        musicService.getAlbums().subscribeOn(Schedulers.io()).map { dto -> dto.items.map(::toAlbum) }

    override fun getAlbumRequest(albumId: String) = MusicAlbumRequest(
        musicService.getTracks(albumId).subscribeOn(Schedulers.io()).map { dto -> dto.items.map(::toAlbum) }
    )

    /**
     * Fetches every album again and keeps the first whose id equals albumId as text (42 matches
     * "42"); with no match it completes empty.
     */
    override fun getAlbum(albumId: Long): Observable<MusicAlbum> =
        getAlbums().flattenAsObservable { it }.filter { it.id == albumId.toString() }.take(1)

    /**
     * A missing id becomes "0"; a null premiumOnly counts as not premium.
     */
    private fun toAlbum(dto: ArchiveItemDto) = MusicAlbum(
        dto.id?.toString() ?: "0", dto.name.orEmpty(), dto.fileType.orEmpty(),
        imageMapper.toPostImage(dto.file), dto.meta?.let(metadataMapper::toMetadata), dto.premiumOnly == true
    )
}
