package uk.co.valroro.disciple.core.kernel.model.value

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** An archive item's details: its description, images, duration (ms) and links. */
@Parcelize
data class Metadata2(
    val description: String? = null,
    val coverImage: PostImage? = null,
    val secondaryImage: PostImage? = null,
    val duration: Long? = null,
    val artistName: String? = null,
    val androidLinkUrl: String? = null,
    val linksAppearNative: Boolean = false,
    val linksShareable: Boolean = false,
    val spotifyUrl: String? = null,
    val appleMusicUrl: String? = null
) : Parcelable
