/*
 * Supplies RecyclerView overscroll effects whose color is the post tint resolved from the view's
 * context.
 */
package app.ui

import android.widget.EdgeEffect
import androidx.recyclerview.widget.RecyclerView

object OverscrollEffectFactory : RecyclerView.EdgeEffectFactory() {
    override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
        return EdgeEffect(view.context).apply {
            this.color = ThemeColor.POST_TINT.colorInt(view.context)
        }
    }
}
