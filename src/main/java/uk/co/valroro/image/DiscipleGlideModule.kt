/*
 * Configures the app's Glide setup: a memory cache capped at 1 MiB, and a decode chain from input
 * streams to strings to Picture objects, with manifest module discovery turned off.
 */
package uk.co.valroro.image

import android.content.Context
import android.graphics.Picture
import app.image.InputStreamStringDecoder
import app.image.StringPictureTranscoder
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.cache.LruResourceCache
import java.io.InputStream

@GlideModule
class DiscipleGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // 1024 * 1024 bytes
        builder.setMemoryCache(LruResourceCache(1048576L))
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Together these let Glide decode a raw InputStream into a String and then transcode that
        // String into a Picture.
        registry.register(String::class.java, Picture::class.java, StringPictureTranscoder())
            .append(InputStream::class.java, String::class.java, InputStreamStringDecoder())
    }

    /**
     * Returning false stops Glide from scanning the manifest for other modules, so only this
     * annotated module applies.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
