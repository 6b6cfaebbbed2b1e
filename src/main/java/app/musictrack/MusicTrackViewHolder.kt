/*
 * Track row view holder that shows an album's title, its formatted duration and a 1-based
 * position, and reports taps through onClick with index 0.
 */
package app.musictrack

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import formatting.toDisplayText
import subscriptions.DownloadHandle
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum
import uk.co.valroro.lippert.R

class MusicTrackViewHolder(val root: View, onClick: (MusicAlbum, Int) -> Unit) : BaseEndlessListViewHolder<MusicAlbum>(root, onClick) {

    var download: DownloadHandle? = null
    val trackTitle: TextView by lazy { root.findViewById<TextView>(R.id.track_name) }
    val trackSubtitle: TextView by lazy { root.findViewById<TextView>(R.id.track_details) }
    val trackIndex: TextView by lazy { root.findViewById<TextView>(R.id.track_position) }

    private var album: MusicAlbum? = null

    init {
        root.setOnClickListener {
            // Before the first bind, album is null and a tap does nothing.
            album?.let { onClick(it, 0) }
        }
    }

    override fun bind(element: MusicAlbum) {
        super.bind(element)
        album = element

        trackTitle.text = element.title
        trackSubtitle.text = element.duration.toDisplayText()
        // Cleared here so that a reused row shows no stale number until bindPosition sets one.
        trackIndex.text = ""
    }

    @SuppressLint("SetTextI18n")
    fun bindPosition(position: Int) {
        // Position 0 is shown as "1".
        trackIndex.text = "${position + 1}"
    }
}
