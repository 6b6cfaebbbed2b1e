package imageviewer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.ortiz.touchview.TouchImageView

/** Told when the member zooms a picture of the full-screen viewer. */
interface ZoomListener {
    fun onZoomChanged(move: TouchImageView)
}

/** The pictures of the full-screen viewer, a zoomable page each. */
class ImagePagerAdapter(private val context: Context, private val zoomListener: ZoomListener) : PagerAdapter() {
    private var urls: List<String> = emptyList()

    /** [gifs]: the pictures are GIFs, which Glide plays as they load. */
    fun setImages(gifs: Boolean, urls: List<String>) {
        this.urls = urls
    }

    override fun getCount() = urls.size

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = TouchImageView(context)
        page.setOnTouchImageViewListener { zoomListener.onZoomChanged(page) }
        Glide.with(page).load(urls[position]).into(page)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
}
