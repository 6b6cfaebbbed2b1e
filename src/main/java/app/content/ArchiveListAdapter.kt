/*
 * Turns a list of ArchiveItem into archive rows. It picks a layout resource for each row from the
 * current view mode and the item's file type, and it uses that layout id as the view type. Every
 * row, whatever its layout, gets a ContentItemViewHolder that holds the click callback. On bind,
 * the adapter's selection flag and view mode are pushed into the holder before the base adapter
 * binds it.
 */
package app.content

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.adapter.ResourceListAdapter
import app.archive.ArchiveItem
import app.archive.ArchiveItemType
import app.archive.ArchiveViewMode
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.lippert.R

class ArchiveListAdapter(
    private val onArchiveClicked: (ArchiveItem, Int) -> Unit
) : ResourceListAdapter<ArchiveItem>(
    emptyResId = R.layout.empty_dummy,
    dataLoadingResId = R.layout.fragment_empty,
    footerLoadingResId = R.layout.item_archive_folder
) {
    /**
     * Read only in onBindViewHolder, so a change reaches a row only when that row is next bound.
     */
    var selectionEnabled = false
    var archiveViewMode: ArchiveViewMode = ArchiveViewMode.FOLDER

    override fun isEndlessEnabled(): Boolean {
        return false
    }

    override fun inflateView(context: Context, resourceId: Int, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        // A null root means the layout params in the resource are not resolved against parent, and
        // the view is not attached here.
        return inflater.inflate(resourceId, null)
    }

    override fun getItemViewType(position: Int): Int {
        // With no items, the type comes from the base class, so getItem is never reached on an
        // empty list.
        if (getItems().isEmpty()) {
            return super.getItemViewType(position)
        }
        val item = getItem(position) as ArchiveItem
        // List mode comes before the sentinel and type checks, so every item, sentinels included,
        // shares the one list layout.
        if (archiveViewMode == ArchiveViewMode.LIST) {
            return R.layout.item_archive_list_item
        }
        // Sentinels are tested before the file type, so a sentinel gets the download layout
        // whatever its type.
        return if (item.isSentinelItem()) {
            R.layout.item_archive_download
        } else when (item.getFileType()) {
            // VIDEO and LIVE_STREAM share one layout, and any type not listed falls back to
            // item_archive_item.
            ArchiveItemType.VIDEO, ArchiveItemType.LIVE_STREAM -> R.layout.item_archive_video_item
            ArchiveItemType.AUDIO -> R.layout.item_archive_audio_item
            ArchiveItemType.FOLDER -> R.layout.item_archive_folder
            ArchiveItemType.DOCUMENT -> R.layout.item_archive_document_item
            ArchiveItemType.ARTICLE -> R.layout.item_archive_article_item
            else -> R.layout.item_archive_item
        }
    }

    override fun createHolder(view: View, i: Int): BaseEndlessListViewHolder2<*, *> {
        return ContentItemViewHolder(view, onArchiveClicked)
    }

    override fun onBindViewHolder(viewHolder: BaseEndlessListViewHolder2<*, *>, position: Int) {
        if (viewHolder is ContentItemViewHolder) {
            viewHolder.setItemHighlighted(selectionEnabled)
            viewHolder.setListType(archiveViewMode)
        }
        super.onBindViewHolder(viewHolder, position)
    }
}
