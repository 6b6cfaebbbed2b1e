/*
 * Endless list adapter for GIF results that shows a blank placeholder layout while loading and
 * binds each row through a GifViewHolder carrying the click callback.
 */
package app.giphy

import android.view.View
import app.adapters.EndlessListAdapter
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.repository.giphy.model.GifResult
import uk.co.valroro.lippert.R

class GifAdapter(private val onGifClick: (GifResult, View) -> Unit) : EndlessListAdapter<GifResult, Void>(
    loadingLayoutResId = R.layout.empty_list_element_blank,
    rowLayoutResId = R.layout.item_giphy
) {

    override fun createHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<GifResult, Void> =
        GifViewHolder(view, onGifClick)

}
