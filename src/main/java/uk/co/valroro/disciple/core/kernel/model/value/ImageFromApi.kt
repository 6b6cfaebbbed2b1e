package uk.co.valroro.disciple.core.kernel.model.value

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** One size of an image, at its address. */
@Parcelize
data class ImageVersion2(val baseUrl: String, val width: Int? = null, val height: Int? = null) : Parcelable {
    val url: String get() = baseUrl
}

/** The sizes that an image is served in, by name ("original", "thumb", ...). */
@Parcelize
data class ImageVersions2(val versions: Map<String, ImageVersion2>) : Parcelable {
    /** The sizes, in the backend's order. */
    val images: List<ImageVersion2> get() = versions.values.toList()
}

/** An image that the backend serves in several sizes. */
@Parcelize
data class ImageFromApi(val id: String, val versions: ImageVersions2) : Parcelable {

    /**
     * The smallest version that covers [width] x [height]; when none is that large, the largest.
     * Versions of unknown size count as large enough.
     */
    fun bestByRatioAndSpec(width: Int, height: Int): ImageVersion2? {
        val all = versions.versions.values
        val covering = all.filter { (it.width ?: Int.MAX_VALUE) >= width && (it.height ?: Int.MAX_VALUE) >= height }
        return covering.minByOrNull { area(it) } ?: all.maxByOrNull { area(it) }
    }

    /** The tallest version, for a screen that shows the image whole; versions of unknown size last. */
    fun bestByHeight(): ImageVersion2? = versions.versions.values.maxByOrNull { it.height ?: -1 }

    private fun area(version: ImageVersion2): Long =
        (version.width ?: Int.MAX_VALUE).toLong() * (version.height ?: Int.MAX_VALUE).toLong()
}
