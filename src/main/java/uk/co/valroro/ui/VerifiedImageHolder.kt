package uk.co.valroro.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Holds a member's picture (the image view inside it, R.id.image) with its verified mark. */
class VerifiedImageHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /** Whether the member is verified: the mark (R.id.verified_mark, where the layout has one) shows. */
    var isVerified: Boolean = false
        set(value) {
            field = value
            findViewById<android.view.View>(uk.co.valroro.lippert.R.id.verified_mark)?.visibility = if (value) VISIBLE else GONE
        }
}
