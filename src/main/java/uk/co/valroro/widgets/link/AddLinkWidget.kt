/*
 * Shows a dismissible preview of an AddLinkState's link data: its image, title and description.
 * bind attaches one Observer to the state's linkData, and each value goes through setLinkData,
 * which either hides the widget or shows it and fills the views; unbind detaches that observer.
 * Child views are looked up through findCached, which memoizes findViewById results in viewCache.
 * The widget starts hidden, and the close button clears the state.
 */
package uk.co.valroro.widgets.link

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import app.link.AddLinkData
import app.link.AddLinkState
import app.mvvm.Bindable
import app.paywall.ViewIds
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.image.DImageView
import uk.co.valroro.theme.widget.text.DTextView
import visibility.hide
import visibility.show

class AddLinkWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), Bindable<AddLinkState> {
    /**
     * Set only by bind and cleared by unbind, so the close click does nothing to any state while
     * unbound.
     */
    override var vm: AddLinkState? = null

    val viewCache = mutableMapOf<Int, View>()

    /**
     * One instance is kept so that unbind removes exactly the observer that bind registered.
     */
    private val observer = Observer<AddLinkData?> { setLinkData(it) }

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_add_link_preview, this, true)

        findCached<DImageView>(ViewIds.close).setOnClickListener {
            vm?.clear()
            hide()
        }

        hide()
        findCached<ImageView>(ViewIds.image).apply {
            outlineProvider = ImageOutlineProvider()
            clipToOutline = true
        }
    }

    private fun setLinkData(linkData: AddLinkData?) {
        // An image that is an empty string hides the widget, but a null image passes this check,
        // so the widget is shown and Glide is given null.
        if (linkData == null || linkData.image?.isEmpty() == true) {
            hide()
            return
        }
        show()
        Glide.with(context)
            .load(linkData.image)
            .centerCrop()
            .into(findCached<ImageView>(ViewIds.image))

        findCached<DTextView>(ViewIds.title).text = linkData.title
        findCached<DTextView>(ViewIds.description).text = linkData.description
    }

    override fun unbind() {
        vm?.linkData?.removeObserver(observer)
        vm = null
    }

    override fun bind(owner: LifecycleOwner, vm: AddLinkState) {
        // Detaching first keeps the observer on one LiveData at a time; observing the same
        // LiveData again with this observer under a different owner would otherwise throw.
        unbind()

        this.vm = vm
        vm.linkData.observe(owner, observer)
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
        override fun getOutline(view: View, outline: Outline) {
            view.background?.getOutline(outline)
        }
    }
}
