/*
 * Glide transcoder that turns SVG text into an Android Picture using AndroidSVG.
 */
package app.image

import android.graphics.Picture
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder
import com.caverock.androidsvg.SVG

/** Draws an SVG's text into a picture (AndroidSVG). */
class StringPictureTranscoder : ResourceTranscoder<String, Picture> {
    /**
     * Parses the text and renders it; a parse failure throws out of transcode.
     */
    override fun transcode(toTranscode: Resource<String>, options: Options): Resource<Picture> =
        SimpleResource(SVG.getFromString(toTranscode.get()).renderToPicture())
}
