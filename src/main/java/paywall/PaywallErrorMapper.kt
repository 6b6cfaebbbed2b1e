package paywall

import android.widget.ImageView
import androidx.annotation.DrawableRes

/** Puts a drawable in an image view, as the groups dashboard's default background. */
object PaywallErrorMapper {
    fun setImage(view: ImageView, @DrawableRes drawable: Int) = view.setImageResource(drawable)
}
