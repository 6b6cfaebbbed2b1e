/*
 * Sets the tint as a colour filter on the view, then has Glide load the address into it and call
 * back on success or failure. Both listener methods return false, so Glide still puts the result
 * into the view itself, and the callbacks only observe.
 */
package images

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** Loads an icon from its address into a view, tinted in the given colour. */
object IconLoader {
    fun load(
        url: String,
        context: Context,
        tint: Int,
        iconView: ImageView,
        onSuccess: () -> Unit = {},
        onFailure: () -> Unit = {}
    ) {
        // The filter stays on the view, so whatever drawable Glide later places shows tinted.
        iconView.setColorFilter(tint)
        Glide.with(context).load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
                ): Boolean = false.also { onFailure() }

                override fun onResourceReady(
                    resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
                ): Boolean = false.also { onSuccess() }
            })
            .into(iconView)
    }
}

/** The icon at this address, loaded into [iconView] tinted in [tint]. */
fun String.loadIcon(context: Context, tint: Int, iconView: ImageView) = IconLoader.load(this, context, tint, iconView)
