/*
 * Shows a tappable link preview for a CommentLinkState, and a tap anywhere on the widget calls
 * submit on the bound state. bind sends each linkData value into setLinkData, which sets
 * visibility through hideIf and fills the image, the title and the URL host; unbind detaches the
 * observer. findCached memoizes child view lookups in viewCache.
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
import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import app.link.CommentLinkData
import app.link.CommentLinkState
import app.mvvm.Bindable
import mvvm.observerOf
import app.paywall.ViewIds
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.text.DTextView
import views.hideIf

class CommentLinkWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Bindable<CommentLinkState> {

    override var vm: CommentLinkState? = null

    val viewCache = mutableMapOf<Int, View>()

    private val observer = observerOf<CommentLinkData?> { setLinkData(it) }

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_comment_link_preview, this, true)
        setOnClickListener {
            vm?.submit()
        }
        findCached<ImageView>(ViewIds.commentImage).apply {
            outlineProvider = ImageOutlineProvider()
            clipToOutline = true
        }
    }

    private fun setLinkData(linkData: CommentLinkData?) {
        // Only a null value returns early, while a non-null value with an empty image is hidden
        // here but still fills its views below.
        hideIf(linkData == null || linkData.image.isEmpty())
        if (linkData == null) {
            return
        }

        Glide.with(context)
            .load(linkData.image)
            .centerCrop()
            .into(findCached<ImageView>(ViewIds.commentImage))

        findCached<DTextView>(ViewIds.title).text = linkData.title
        findCached<DTextView>(ViewIds.description).text = Uri.parse(linkData.url).host
    }

    override fun unbind() {
        vm?.linkData?.removeObserver(observer)
        vm = null
    }

    override fun bind(owner: LifecycleOwner, vm: CommentLinkState) {
        // Removes the observer from any earlier state before attaching it to the new one.
        unbind()

        this.vm = vm
        vm.linkData.observe(owner, observer)
    }

    /**
     * Only non-null lookups are cached, so a missing id is searched again on every call; the cast
     * is unchecked, so a wrong T fails only where the result is used.
     */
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
        override fun getOutline(view: View, outline: Outline) {
            view.background?.getOutline(outline)
        }
    }
}
