package uk.co.valroro.domain.video

import android.os.Parcelable
import androidx.recyclerview.widget.DiffUtil
import kotlinx.parcelize.Parcelize
import app.archive.ArchiveItem
import app.archive.ArchiveItemType
import app.archive.file
import app.archive.fileType
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi

/** A page of the media viewer: a picture at its sizes, or a video by its id. */
@Parcelize
data class MediaItem(val id: Long, val isVideo: Boolean, val image: ImageFromApi? = null) : Parcelable {
    object DiffCallback : DiffUtil.ItemCallback<MediaItem>() {
        override fun areItemsTheSame(oldItem: MediaItem, newItem: MediaItem) = oldItem.id == newItem.id && oldItem.isVideo == newItem.isVideo

        override fun areContentsTheSame(oldItem: MediaItem, newItem: MediaItem) = oldItem == newItem
    }

    companion object {
        /** An archive's picture or video. */
        fun from(item: ArchiveItem) = MediaItem(item.file?.id ?: 0L, item.fileType == ArchiveItemType.VIDEO, item.findPreviewImage())
    }
}
