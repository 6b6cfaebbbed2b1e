package uk.co.valroro.disciple.core.repository.music.model.entity

import android.os.Parcelable
import app.music.MusicServiceLink
import kotlinx.parcelize.Parcelize
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.disciple.core.kernel.model.value.Metadata2
import uk.co.valroro.disciple.core.kernel.model.value.PostImage

/** An album of the community's music, or one of its tracks: an audio item of the archive. */
@Parcelize
data class MusicAlbum(
    val id: String,
    val title: String,
    val type: String,
    val image: PostImage?,
    val meta: Metadata2?,
    val premium: Boolean
) : Parcelable {
    val imageVersions: ImageVersions2? get() = (image?.imageFromApi ?: meta?.coverImage?.imageFromApi)?.versions
    val artistName: String? get() = meta?.artistName
    val description: String? get() = meta?.description

    /** In seconds: the details' duration (ms) when they give one, else the file's. */
    val duration: Int get() = meta?.duration?.let { (it / 1000).toInt() } ?: image?.duration ?: 0

    /** The audio that the player plays. */
    val fileUrl: String? get() = image?.fileUrl

    /** The track's page on [service]; any other service gets the file's public page. */
    fun getServiceUrl(service: MusicServiceLink): String? = when (service) {
        MusicServiceLink.SPOTIFY -> meta?.spotifyUrl
        MusicServiceLink.APPLE_MUSIC -> meta?.appleMusicUrl
        MusicServiceLink.OTHER -> image?.publicUrl
    }
}
