package uk.co.valroro.disciple.core.repository.music.model.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The track at [index] of [tracks], played from [album]. */
@Parcelize
data class MusicAlbumTrack(val album: MusicAlbum, val tracks: List<MusicAlbum>, val index: Int) : Parcelable {
    val track: MusicAlbum? get() = tracks.getOrNull(index)
    val id: String? get() = track?.id
}
