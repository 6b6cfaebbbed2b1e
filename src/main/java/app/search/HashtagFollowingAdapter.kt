/*
 * Shows followed hashtags with their post count and thumbnail, and lets the user open or unfollow
 * each one. The adapter owns a mutable items list; replaceItems and removeItem change it and
 * dispatch DiffUtil results, so RecyclerView updates only the changed rows. Unfollowing takes two
 * steps. The unfollow button opens a confirmation dialog, and only its positive button swaps the
 * remove icon for a progress bar and calls unfollowClick. The list itself changes only through
 * removeItem or replaceItems.
 */
package app.search

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import common.resources.showDialog
import imageloader.ImageLoadMode
import images.ImageLoader
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.text.DTextView
import uk.co.valroro.view.CropImageView
import app.paywall.ViewIds
import views.inflate

class HashtagFollowingAdapter(
    private val unfollowClick: (HashtagItem) -> Unit,
    private val itemClicked: (HashtagItem) -> Unit) : RecyclerView.Adapter<HashtagFollowingAdapter.HashtagViewHolder>() {

    /**
     * Backs getItemCount and onBindViewHolder. Inside the adapter it changes only through
     * replaceItems and removeItem.
     */
    private val items: ArrayList<HashtagItem> = ArrayList()

    companion object {

        // Swaps the remove icon for the progress bar before calling unfollowClick, so the row
        // shows work in progress until it is rebound or removed.
        private fun onUnfollowConfirmed(
            holder: HashtagFollowingAdapter.HashtagViewHolder,
            adapter: HashtagFollowingAdapter,
            item: HashtagItem,
            dialog: DialogInterface,
            selectedButton: Int) {

            holder.removeIconView.visibility = View.GONE
            holder.progressBar.visibility = View.VISIBLE

            adapter.unfollowClick(item)
        }

        private fun onUnfollowClick(
            adapter: HashtagFollowingAdapter,
            holder: HashtagViewHolder,
            item: HashtagItem,
            view: View) = adapter.confirmUnfollow(holder, item)

        private fun onItemClick(
            adapter: HashtagFollowingAdapter,
            item: HashtagItem,
            view: View) = adapter.itemClicked(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HashtagViewHolder {
        return HashtagViewHolder(
            parent.inflate(R.layout.item_hashtag_following_item)
        )
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: HashtagViewHolder, position: Int) {
        val item = items[position]

        holder.tagView.text = item.text
        holder.countView.text = holder.countView.context.getString(R.string.number_of_posts, item.count)

        // The progress bar and icon are reset on every bind, since a recycled holder may still
        // show the progress bar from an earlier unfollow.
        holder.progressBar.visibility = View.GONE
        holder.removeIconView.visibility = View.VISIBLE

        ImageLoader.clear(holder.cropImageView)
        ImageLoader.loadImageUrl(item.thumbnailUrl, holder.cropImageView, ImageLoadMode.PLAIN)

        // Listeners are replaced on each bind and capture this item and holder, so a recycled row
        // never acts on the item it showed before.
        holder.unfollowButton.setOnClickListener { onUnfollowClick(this, holder, item, it) }
        holder.itemView.setOnClickListener { onItemClick(this, item, it) }
    }

    fun replaceItems(data: List<HashtagItem>) {
        // The copy keeps the old contents for the diff, because items is then changed in place.
        val oldItems = ArrayList(items)

        items.clear()
        items.addAll(data)

        // Passing true turns on move detection. The callback compares the old copy with the
        // updated list.
        val diffResult = DiffUtil.calculateDiff(HashtagFollowingDiffCallback(oldItems, items), true)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Removes only the first item whose text equals the argument. With no match, including a null
     * text when every item has text, nothing changes and no update is dispatched.
     */
    fun removeItem(text: String?) {
        val oldItems = ArrayList(items)

        items.firstOrNull { it.text == text }?.let {
            items.remove(it)

            val diffResult =
                DiffUtil.calculateDiff(HashtagFollowingDiffCallback(oldItems, items), true)
            diffResult.dispatchUpdatesTo(this)
        }
    }

    private fun confirmUnfollow(
        holder: HashtagViewHolder, item: HashtagItem) {

        val context = holder.itemView.context

        // The hashtag text is the format argument of the dialog message.
        val description = context.getString(
            R.string.hashtag_unfollow_dialog_desc, item.text)

        val positiveTitle = context.getString(R.string.hashtag_unfollow)

        context.showDialog(
            message = description,
            positiveText = positiveTitle,
            positiveListener = DialogInterface.OnClickListener { dialog, which ->
                onUnfollowConfirmed(
                    holder,
                    this,
                    item,
                    dialog,
                    which)
            }
        )
    }

    /**
     * Views are found once when the holder is created, so each bind only sets their content and
     * listeners.
     */
    class HashtagViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val root = v
        val removeIconView: ImageView = root.findViewById(ViewIds.remove_icon)
        var progressBar: ProgressBar = root.findViewById(ViewIds.bar)
        var unfollowButton: RelativeLayout = root.findViewById(ViewIds.btn_unfollow)
        val tagView: TextView = root.findViewById<DTextView>(ViewIds.hashtag_follwoing_tag)
        val countView: TextView = root.findViewById<DTextView>(ViewIds.hashtag_follwoing_count)
        val cropImageView: CropImageView = root.findViewById(ViewIds.hashtag_follwoing_image)
    }
}
