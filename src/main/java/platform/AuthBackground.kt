/*
 * Shows a sign-in background picture with an overlay view over it, loaded and coloured through
 * ImageLoader.
 */
package platform

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import images.ImageLoader

/** The picture behind the sign-in screens, under a tinted overlay. */
object AuthBackground {
    fun loadBackground(
        context: Context,
        @DrawableRes background: Int,
        @ColorRes overlayColor: Int,
        @IntegerRes overlayOpacityPercent: Int,
        imageView: ImageView,
        overlayView: View
    ) {
        ImageLoader.loadBackground(imageView, background, context)
        // The colour that ImageLoader.overlayColor returns for the colour and opacity resources
        // fills the overlay view's background.
        overlayView.setBackgroundColor(ImageLoader.overlayColor(context, overlayColor, overlayOpacityPercent))
    }
}
