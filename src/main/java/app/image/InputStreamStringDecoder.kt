/*
 * Glide decoder that reads a loaded stream whole into UTF-8 text, for StringPictureTranscoder to
 * render.
 */
package app.image

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import java.io.InputStream

/** Reads a loaded file as text (an SVG's), for [StringPictureTranscoder]. */
class InputStreamStringDecoder : ResourceDecoder<InputStream, String> {
    /**
     * Accepts every stream it is offered.
     */
    override fun handles(source: InputStream, options: Options) = true

    /**
     * Reads all bytes into memory; width and height are ignored.
     */
    override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<String> =
        SimpleResource(source.readBytes().toString(Charsets.UTF_8))
}
