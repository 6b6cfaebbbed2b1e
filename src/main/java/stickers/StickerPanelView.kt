/*
 * A horizontal row of stickers taken from a StickerSession. bind observes the session's
 * stickerItems with the given owner. Each emission clears the row and adds one StickerView per
 * view model, bound with that owner. stop removes the observer, after which the row is no longer
 * rebuilt.
 */
package stickers

import android.content.Context
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.sticker.StickerView
import app.sticker.StickerViewModel
import stickerpicker.StickerSession

/** The sticker panel under the composer: the session's stickers in a row; a tap sends one. */
class StickerPanelView(context: Context) : HorizontalScrollView(context) {
    /**
     * The scroll view can hold only one direct child, so every StickerView goes into this row.
     */
    private val row = LinearLayout(context).also { addView(it) }
    private var session: StickerSession? = null
    private var owner: LifecycleOwner? = null
    /**
     * One observer instance is kept so that stop can remove exactly this observer.
     */
    private val observer = Observer<List<StickerViewModel>> { show(it) }

    /**
     * owner is set before observing, so show always has an owner to bind the views with.
     */
    fun bind(owner: LifecycleOwner, session: StickerSession) {
        this.owner = owner
        this.session = session
        // LiveData sends its current list as soon as the owner is at least started, so the row
        // fills at once if stickers are already loaded.
        session.stickerItems.observe(owner, observer)
    }

    private fun show(stickers: List<StickerViewModel>) {
        // Every emission rebuilds the whole row. A new list replaces the old views rather than
        // adding to them.
        row.removeAllViews()
        stickers.forEach { sticker -> row.addView(StickerView(context).also { view -> owner?.let { view.bind(it, sticker) } }) }
    }

    fun stop() {
        // owner is left as it is, and a later bind replaces both owner and session.
        session?.stickerItems?.removeObserver(observer)
        session = null
    }
}
