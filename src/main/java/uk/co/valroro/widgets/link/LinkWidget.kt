/*
 * Renders a link card for a LinkState with a preview image, a title and the URL host, and calls
 * submit on the state when tapped. bind observes the LiveData returned by linkData() and feeds
 * each value to setLinkData; unbind removes the same observer. Child views come from findCached,
 * which memoizes findViewById results in viewCache.
 */
package uk.co.valroro.widgets.link

import android.content.Context
import android.graphics.Outline
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import app.link.LinkData
import app.link.LinkState
import app.mvvm.Bindable
import app.paywall.ViewIds
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.text.DTextView
import uk.co.valroro.view.LinkPreviewImage

class LinkWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), Bindable<LinkState> {

    override var vm: LinkState? = null

    val viewCache = mutableMapOf<Int, View>()

    private val observer = Observer<LinkData> { setLinkData(it) }

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_link, this, true)
        setOnClickListener {
            vm?.submit()
        }
        findCached<LinkPreviewImage>(ViewIds.linkImage).apply {
            outlineProvider = ImageOutlineProvider()
            clipToOutline = true
        }
    }

    private fun setLinkData(linkData: LinkData) {
        // An empty image skips the Glide load, so the image view keeps whatever it showed before;
        // title and host are updated every time.
        if (linkData.image.isNotEmpty()) {
            Glide.with(context)
                .load(linkData.image)
                .centerCrop()
                .into(findCached<LinkPreviewImage>(ViewIds.linkImage))
        }
        findCached<DTextView>(ViewIds.linkTitle).text = linkData.title
        findCached<DTextView>(ViewIds.linkHost).text = Uri.parse(linkData.url).host
    }

    override fun unbind() {
        // linkData() is called again here, so removal reaches the observer only if it returns the
        // same LiveData that bind observed.
        vm?.linkData()?.removeObserver(observer)
        vm = null
    }

    override fun bind(owner: LifecycleOwner, vm: LinkState) {
        unbind()

        this.vm = vm
        vm.linkData().observe(owner, observer)
    }

    fun <T : View?> findCached(@IdRes viewId: Int): T {
        var result = viewCache[viewId]
        if (result == null) {
            result = findViewById(viewId)
            result?.let { viewCache[viewId] = it }
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    // Clips the preview image to the shape of its background.
    private class ImageOutlineProvider : ViewOutlineProvider() {
        /**
         * Because init sets clipToOutline, the image is clipped to this outline; a view with no
         * background leaves the outline unset.
         */
        override fun getOutline(view: View, outline: Outline) {
            view.background?.getOutline(outline)
        }
    }
}
