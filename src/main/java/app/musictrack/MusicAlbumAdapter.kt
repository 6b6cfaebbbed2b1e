/*
 * Shows album tracks in an endless list and ties each bound track row to the download progress
 * stream. Binding a row cancels that row's previous subscription, subscribes again for the row's
 * item and records the holder in boundHolders. Recycling cancels and forgets one holder, and
 * detaching from the RecyclerView cancels and clears them all.
 */
package app.musictrack

import adapters.EmptyViewHolder
import adapters.EndlessListAdapter
import downloads.DownloadProgressMonitor
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum
import uk.co.valroro.lippert.R
import androidx.recyclerview.widget.RecyclerView

class MusicAlbumAdapter(
    private val downloadProgressMonitor: DownloadProgressMonitor,
    onClick: (MusicAlbum, Int) -> Unit
) : EndlessListAdapter<MusicAlbum>(
    defaultViewHolderProvider = listOf(Pair(R.layout.item_track, MusicTrackViewHolder::class)),
    emptyLoaderProvider = Pair(R.layout.empty_list_element_blank, EmptyViewHolder::class),
    onClick = onClick) {

    /**
     * Ids are dropped from here when a download update arrives for the same item id.
     */
    private val removedIds: MutableSet<Long> = HashSet()

    /**
     * Holders that carry a live download subscription, kept so that detaching can cancel every one
     * of them.
     */
    private val boundHolders: MutableSet<MusicTrackViewHolder> = HashSet()

    private fun onDownloadFinished(item: MusicAlbum, event: DownloadProgressMonitor.Update) {
        if (item.id == event.item.id) {
            removedIds.remove(item.id.toLong())
        }
    }

    override fun onBindViewHolder(holder: BaseEndlessListViewHolder<*>, position: Int) {
        super.onBindViewHolder(holder, position)

        // Positions at or beyond the item count get no subscription and no number.
        if (position < data.items.size) {
            val item = data.items[position] as MusicAlbum
            if (holder is MusicTrackViewHolder) {
                // Cancel first, because a recycled holder may still carry the subscription for its
                // previous item and would otherwise keep reporting for the wrong album.
                holder.download?.cancel()
                holder.download =
                    downloadProgressMonitor.updates().subscribe { onDownloadFinished(item, it) }
                boundHolders.add(holder)

                holder.bindPosition(position)
            }
        }
    }

    override fun onViewRecycled(holder: BaseEndlessListViewHolder<*>) {
        super.onViewRecycled(holder)
        if (holder is MusicTrackViewHolder) {
            holder.download?.cancel()
            holder.download = null
            boundHolders.remove(holder)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        boundHolders.forEach {
            it.download?.cancel()
            it.download = null
        }
        boundHolders.clear()
    }

}
