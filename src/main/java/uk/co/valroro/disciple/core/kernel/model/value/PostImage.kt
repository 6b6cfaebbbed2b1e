package uk.co.valroro.disciple.core.kernel.model.value

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import org.joda.time.DateTime

/** A file of the archive (a picture, a track, a video, a document or an article) with its images. */
@Parcelize
data class PostImage(
    val id: Long = 0L,
    val fileUrl: String? = null,
    @SerializedName("public_url") val publicUrl: String? = null,
    val displayUrl: String? = null,
    val duration: Int? = null,
    val imageFromApi: ImageFromApi? = null,
    val image: PostImage? = null,
    val publishedAt: DateTime? = null,
    val hidePublishedDate: Boolean = false,
    val commentable: Boolean = true,
    val likeable: Boolean = true
) : Parcelable {
    /** The file's own image and its nested image's. */
    val imagesFromApi: List<ImageFromApi> get() = listOfNotNull(imageFromApi, image?.imageFromApi)
}
