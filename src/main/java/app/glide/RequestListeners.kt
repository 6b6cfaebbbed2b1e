package app.glide

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** Runs [block] when the load fails (the error, the model, the target, whether it is the first resource). */
fun <T> RequestBuilder<T>.onLoadFailed(block: (GlideException?, Any?, Target<T>, Boolean) -> Unit): RequestBuilder<T> =
    addListener(object : RequestListener<T> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean): Boolean {
            block(e, model, target, isFirstResource)
            return false
        }

        override fun onResourceReady(resource: T & Any, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean) = false
    })

/** Runs [block] when the resource is ready (it, the model, the target, where it came from, whether it is the first). */
fun <T> RequestBuilder<T>.onResourceReady(block: (T & Any, Any, Target<T>?, DataSource, Boolean) -> Unit): RequestBuilder<T> =
    addListener(object : RequestListener<T> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean) = false

        override fun onResourceReady(resource: T & Any, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            block(resource, model, target, dataSource, isFirstResource)
            return false
        }
    })
