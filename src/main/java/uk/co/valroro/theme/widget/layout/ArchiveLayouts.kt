package uk.co.valroro.theme.widget.layout

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.card.MaterialCardView

/** The app's card: over a track, a document or an article its picture is dimmed by an overlay. */
open class DMaterialCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MaterialCardView(context, attrs) {
    fun setOverlayVisible(visible: Boolean) {
        foreground = if (visible) ColorDrawable(OVERLAY) else null
    }

    private companion object {
        const val OVERLAY = 0x33000000
    }
}

/** The app's relative layout, styled by the theme like any other. */
open class DRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs)

/** The app's coordinator layout, for the screens whose header scrolls away with their list. */
open class DNestedCoordinatorLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CoordinatorLayout(context, attrs)

/** The app's collapsing header. */
open class DCollapsingToolbarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CollapsingToolbarLayout(context, attrs)
