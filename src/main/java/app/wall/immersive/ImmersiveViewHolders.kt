/*
 * Binds the immersive wall's header and picture pages. Each holder finds its views once and
 * rebinds them for every item, so each bind resets what an earlier item set.
 */
package app.wall.immersive

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import images.ImageLoader
import paywall.PaywallNavigator
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.lippert.R

/** The post's text over its first picture, which of its pages this is; a locked post offers the plans instead. */
class HeaderViewHolder(
    view: View,
    private val navigator: PaywallNavigator?,
    private val listener: ImmersiveCallback?,
    private val onHeaderClick: (() -> Unit)?
) : RecyclerView.ViewHolder(view) {
    private val image: ImageView = view.findViewById(R.id.image)
    private val text: TextView = view.findViewById(R.id.text)
    private val pages: TextView = view.findViewById(R.id.pages)
    private val locked: View = view.findViewById(R.id.locked)

    fun bind(item: HeaderItem, position: Int, itemCount: Int) {
        text.text = item.content.orEmpty()
        // The page number is one-based, so position 0 of 3 items reads as page 1 of 3, and the
        // counter is hidden when there is only one page.
        pages.text = itemView.context.getString(R.string.immersive_pages, position + 1, itemCount)
        pages.visibility = if (itemCount > 1) View.VISIBLE else View.GONE
        // Without an image the drawable is cleared, so a recycled holder does not keep an earlier
        // post's picture.
        item.image?.let { ImageLoader.load(it.versions, image, imageloader.ImageLoadMode.PLAIN) } ?: image.setImageDrawable(null)
        locked.visibility = if (item.shouldShowContent) View.GONE else View.VISIBLE
        itemView.setOnClickListener {
            // A visible post goes to the listener when one is given, otherwise to the lambda; a
            // locked post opens the paywall instead.
            if (item.shouldShowContent) listener?.onHeaderClick() ?: onHeaderClick?.invoke() else navigator?.launch()
        }
    }
}

/** One of the post's pictures, whole. */
class ImageViewHolder(view: View, private val onClick: () -> Unit) : RecyclerView.ViewHolder(view) {
    private val image: ImageView = view.findViewById(R.id.image)

    fun bind(image: ImageFromApi) {
        ImageLoader.load(image.versions, this.image, imageloader.ImageLoadMode.PLAIN)
        itemView.setOnClickListener { onClick() }
    }
}
