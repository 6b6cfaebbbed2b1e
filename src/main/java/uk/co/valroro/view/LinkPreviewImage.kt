package uk.co.valroro.view

import android.content.Context
import android.util.AttributeSet
import uk.co.valroro.theme.widget.image.DImageView

/** A link's preview picture, as wide as it is given and 1.91 times less high (a page's share image). */
class LinkPreviewImage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    DImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, (width / RATIO).toInt())
    }

    private companion object {
        const val RATIO = 1.91f
    }
}
