/*
 * Pages media widgets in a ViewPager. setItems stores view models by index. instantiateItem
 * creates a MediaWidget for each page, wires its image tap to clickListener, and binds it when
 * both a model and lifecycleOwner are present. Widgets stay in viewsByPosition from instantiation
 * until destroyItem. setItems either rebinds those live widgets when the media list is unchanged,
 * or releases them when it differs. Because getItemPosition returns POSITION_NONE, ViewPager
 * rebuilds every page on notifyDataSetChanged.
 */
package postmedia

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.PagerAdapter
import media.MediaViewModel
import media.MediaWidget
import listeners.PageChangeListener
import theme.themeColors
import theme.withAlpha
import uk.co.valroro.lippert.R

class PostMediaPagerAdapter(
    private val context: Context
) : PagerAdapter() {

    /**
     * Because ViewPager utilizes views factory pattern the last instantiated views
     * a stored in this Collection to keep track of position and view state.
     */
    private val viewsByPosition = mutableMapOf<Int, MediaWidget>()
    /**
     * getCount is the size of this map, and setItems fills its keys from 0 to n-1.
     */
    private val itemsByPosition = mutableMapOf<Int, MediaViewModel>()

    var lifecycleOwner: LifecycleOwner? = null

    var clickListener: PageChangeListener? = null

    /**
     * The image and binding are released before the view is detached, and the widget's entry is
     * dropped so that setItems no longer rebinds it.
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        (item as MediaWidget).apply {
            clearImage()
            unbind()
        }
        viewsByPosition.remove(position)
        container.removeView(item)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = MediaWidget(container.context)
        viewsByPosition[position] = view
        // A tap reports this page's position, captured when the page is created, to clickListener.
        viewsByPosition[position]?.findViewById<ImageView>(R.id.widget_media_image)?.apply {
            setOnClickListener {
                clickListener?.onPageChanged(position)
            }
        }
        viewsByPosition[position]?.setBackgroundColor(withAlpha(themeColors(container).color("post_detail"), 0.2f))

        // If no model exists yet for this position, or lifecycleOwner is null, the widget stays
        // unbound until a later setItems rebinds it.
        itemsByPosition[position]?.apply {
            lifecycleOwner?.let { view.bind(it, this) }
        }

        container.addView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        return view
    }

    /**
     * Widgets remain in viewsByPosition and only the models are dropped, so getCount reads zero
     * until setItems stores the new list.
     */
    fun releaseViews() {
        viewsByPosition.forEach {
            it.value.run {
                this.clearImage()
                this.unbind()
            }
        }
        itemsByPosition.clear()
    }

    /**
     * Returns true when the non-null media values differ from the stored ones. For example, with
     * stored values [a,b], new values [a,b,c] give true, which releases the widgets and stores
     * three models. New values [a,b] give false, and the live widgets are rebound in place.
     */
    fun setItems(data: List<MediaViewModel>) =
        (data.map { it.media.value }.filterNotNull() != itemsByPosition.values.map { it.media.value }.filterNotNull())
            .apply {
                if (this) {
                    releaseViews()
                    data.forEachIndexed { index, mediaViewModel ->
                        itemsByPosition[index] = mediaViewModel
                    }
                } else {
                    data.forEachIndexed { index, mediaViewModel ->
                        itemsByPosition[index] = mediaViewModel
                        lifecycleOwner?.let {
                            viewsByPosition[index]?.bind(
                                it,
                                mediaViewModel
                            )
                        }
                    }
                }
            }

    override fun getCount() = itemsByPosition.size

    override fun isViewFromObject(view: View, any: Any) = view === any

    override fun getItemPosition(`object`: Any): Int = POSITION_NONE
}
