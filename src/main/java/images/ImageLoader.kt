package images

import android.content.Context
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.signature.ObjectKey
import kotlin.math.roundToInt
import imageloader.ImageLoadMode
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersion2
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.lippert.R

/** Loads the app's images into views (with Glide). */
object ImageLoader {

    /** The colour resource, made as opaque as the percentage that the integer resource gives. */
    fun overlayColor(context: Context, @ColorRes color: Int, @IntegerRes opacityPercent: Int): Int =
        ColorUtils.setAlphaComponent(
            ContextCompat.getColor(context, color),
            (context.resources.getInteger(opacityPercent).coerceIn(0, 100) * 255) / 100
        )

    /** A member's picture, or the placeholder where there is none; kept in the cache by member. */
    fun load(url: String?, view: ImageView, userId: String?) {
        Glide.with(view.context).load(url).placeholder(R.drawable.avatar_placeholder_post)
            .signature(ObjectKey(userId ?: url.orEmpty())).into(view)
    }

    /** A member's picture, decoded at [size] pixels square: round, or cut square where it shows as a post's. */
    fun load(url: String?, view: ImageView, userId: Long, size: Float, kind: ContentKind = ContentKind.AVATAR) {
        shaped(url, view, userId, kind).override(size.roundToInt()).into(view)
    }

    /** A member's picture of the backend's sizes, at the one that suits [size]. */
    fun load(image: ImageFromApi?, view: ImageView, userId: Long, size: Float) =
        load(image?.let { createImageVersion(view.context, it.versions, size)?.baseUrl }, view, userId, size)

    /** A picture of the backend's sizes at the view's, as [mode] draws it. */
    fun load(versions: ImageVersions2?, view: ImageView, mode: ImageLoadMode) = load(urlAtViewSize(versions, view), view, mode)

    /** [versions] at the version that best fits [size] pixels (the archive's and the music's covers). */
    fun load(versions: ImageVersions2?, view: ImageView, mode: ImageLoadMode, size: Float) =
        load(versions?.let { createImageVersion(view.context, it, size)?.baseUrl }, view, mode)

    fun loadSized(versions: ImageVersions2?, view: ImageView, mode: ImageLoadMode, size: Float) = load(versions, view, mode, size)

    /** A video's still, from its image's versions. */
    fun loadVideoThumb(versions: ImageVersions2?, view: ImageView, mode: ImageLoadMode) = load(versions, view, mode)

    /** The search's names for the loads above: a picture's sizes, at the view's size or at [size]; a picture's address. */
    fun loadVersions(versions: ImageVersions2?, view: ImageView, mode: ImageLoadMode) = load(versions, view, mode)

    fun loadVersionsWithSize(versions: ImageVersions2?, view: ImageView, mode: ImageLoadMode, size: Float) = load(versions, view, mode, size)

    fun loadUrl(url: String?, view: ImageView, mode: ImageLoadMode) = load(url, view, mode)

    fun loadImageUrl(url: String?, view: ImageView, mode: ImageLoadMode) = load(url, view, mode)

    /** A member's avatar at [size], or their placeholder. */
    fun loadAvatar(url: String?, view: ImageView, userId: Long, size: Float) = load(url, view, userId, size)

    /** A picture at its address, as [mode] draws it. */
    fun load(url: String?, view: ImageView, mode: ImageLoadMode) {
        val request = Glide.with(view).load(url)
        (if (mode == ImageLoadMode.CIRCLE) request.circleCrop() else request).into(view)
    }

    /** The comment composer's name for [load]: a picture (or GIF) into [view]. */
    fun loadImage(view: ImageView, url: String) = load(view, url)

    /** A picture (or GIF, which plays) at its address. */
    fun load(view: ImageView, url: String) {
        Glide.with(view).load(url).into(view)
    }

    /** Takes away the picture that the view shows or loads. */
    fun clear(view: ImageView) = Glide.with(view).clear(view)

    /** A member's picture, cut round, or a post's, cut square; [shape] names the placeholder drawable. */
    enum class ContentKind(val shape: String) { AVATAR("avatar_placeholder_post"), POST("avatar_placeholder_post") }

    /** A member's picture at the view's size, as [kind] shows it; the request's target, to clear it. */
    fun load(url: String?, view: ImageView, userId: Long, kind: ContentKind): ViewTarget<ImageView, Drawable> =
        shaped(url, view, userId, kind).into(view)

    /** The comment rows' name for [load]. */
    fun loadAvatar(url: String?, view: ImageView, userId: Long, kind: ContentKind) = load(url, view, userId, kind)

    /** The member's picture, kept in the cache by member, round or square as [kind] shows it. */
    private fun shaped(url: String?, view: ImageView, userId: Long, kind: ContentKind): RequestBuilder<Drawable> {
        val request = Glide.with(view.context).load(url).placeholder(R.drawable.avatar_placeholder_post).signature(ObjectKey(userId))
        return if (kind == ContentKind.AVATAR) request.circleCrop() else request.centerCrop()
    }

    /**
     * The version to show at [size] pixels wide (no wider than the screen): the smallest that is
     * as wide, else the widest. Versions of unknown width count as wide enough.
     */
    /** The width that a full-screen picture is shown at: the screen's. */
    fun getTargetSize(context: Context): Float = context.resources.displayMetrics.widthPixels.toFloat()

    /** As [createImageVersion], under the name that the immersive wall calls it by. */
    fun selectVersion(context: Context, versions: ImageVersions2, size: Float) = createImageVersion(context, versions, size)

    fun createImageVersion(context: Context, versions: ImageVersions2, size: Float): ImageVersion2? {
        val wanted = minOf(size, context.resources.displayMetrics.widthPixels.toFloat())
        val all = versions.versions.values
        return all.filter { (it.width ?: Int.MAX_VALUE) >= wanted }.minByOrNull { it.width ?: Int.MAX_VALUE }
            ?: all.maxByOrNull { it.width ?: 0 }
    }

    /** A picture of the backend's sizes at the view's, as a bitmap that [listener] hears of first. */
    fun loadBitmap(versions: ImageVersions2?, view: ImageView, listener: RequestListener<Bitmap>) {
        val url = urlAtViewSize(versions, view)
        Glide.with(view).asBitmap().load(url).listener(listener).into(view)
    }

    /** The address of the version of [versions] that suits the view's width. */
    private fun urlAtViewSize(versions: ImageVersions2?, view: ImageView): String? =
        versions?.let { createImageVersion(view.context, it, view.width.takeIf { w -> w > 0 }?.toFloat() ?: getTargetSize(view.context)) }?.baseUrl

    /** The drawable, cropped to fill the view. */
    fun loadBackground(view: ImageView, @DrawableRes drawable: Int, context: Context) {
        Glide.with(context).load(drawable).centerCrop().into(view)
    }
}

/** A sticker's or member's picture in the view. */
fun ImageView.setAvatarUrl(url: String) = ImageLoader.load(this, url)
