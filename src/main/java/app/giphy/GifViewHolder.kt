/*
 * Row holder for one GIF. Binding stores the result, loads its image (or an empty string) into the
 * thumbnail and gives the thumbnail a position-based transition name. A click passes the stored
 * result and the thumbnail view to the callback.
 */
package app.giphy

import android.view.View
import android.widget.ImageView
import images.ImageLoader
import app.widget.ViewClickBinder
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.repository.giphy.model.GifResult
import uk.co.valroro.lippert.R

class GifViewHolder(val view: View, onClick: (GifResult, View) -> Unit) :
    BaseEndlessListViewHolder2<GifResult, Void>(view) {

    private val image: ImageView by lazy { view.findViewById(R.id.image1) }
    var gif: GifResult? = null
        private set

    init {
        // A click before the first bind does nothing because gif is still null.
        ViewClickBinder.bindClick(view) { gif?.let { onClick(it, image) } }
    }

    override fun bindCustomView(element: GifResult, payload: Void?) {
        super.bindCustomView(element, payload)
        gif = element
        ImageLoader.load(image, element.image.orEmpty())
        image.transitionName = "zoomy_$absoluteAdapterPosition"
    }

}
