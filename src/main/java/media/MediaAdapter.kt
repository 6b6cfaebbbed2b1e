/*
 * Keeps the media attached to a post being written and shows each one as a square, centre-cropped
 * thumbnail. Items enter the list through addItem and leave when their thumbnail is tapped. Each
 * path tells the RecyclerView of the one position that changed and then calls onChanged, so rows
 * and list stay in step. Device images and videos load by Uri through Glide, GIFs by address, and
 * a live stream shows a fixed icon.
 */
package media

import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import uk.co.valroro.lippert.R

/** What a post being written carries: pictures and videos from the device, a GIF, or a live stream. */
sealed class MediaItem {
    class Image(val uri: Uri, val fileName: String) : MediaItem()
    class Video(val uri: Uri, val fileName: String) : MediaItem()
    class Gif(val id: String, val url: String) : MediaItem()
    class LiveStream(val streamId: String) : MediaItem()
}

/**
 * The media attached to a post being written, in a row: a tap on one takes it off again, and
 * [onChanged] hears of each change.
 */
class MediaAdapter(private val onChanged: () -> Unit) : RecyclerView.Adapter<MediaAdapter.Holder>() {
    /**
     * Changing this list directly skips the notifications and onChanged.
     */
    val items = mutableListOf<MediaItem>()
    private var itemPadding = 0

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    fun addItem(item: MediaItem) {
        items.add(item)
        notifyItemInserted(items.size - 1)
        onChanged()
    }

    /**
     * Only rows created after this call get the new margin; existing holders keep the old one.
     */
    fun setItemPadding(padding: Int) {
        itemPadding = padding
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val size = parent.resources.getDimensionPixelSize(R.dimen.post_media_size)
        return Holder(ImageView(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { marginEnd = itemPadding }
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = parent.context.getString(R.string.remove_media)
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (val item = items[position]) {
            is MediaItem.Image -> Glide.with(holder.image).load(item.uri).into(holder.image)
            is MediaItem.Video -> Glide.with(holder.image).load(item.uri).into(holder.image)
            is MediaItem.Gif -> Glide.with(holder.image).load(item.url).into(holder.image)
            is MediaItem.LiveStream -> holder.image.setImageResource(R.drawable.ic_camera_live)
        }
        holder.image.setOnClickListener {
            // Read when the tap happens, since earlier removals shift positions and the position
            // at bind time could be stale.
            val at = holder.bindingAdapterPosition
            if (at == RecyclerView.NO_POSITION) return@setOnClickListener
            items.removeAt(at)
            notifyItemRemoved(at)
            onChanged()
        }
    }
}
