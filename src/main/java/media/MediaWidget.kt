/*
 * Custom layout that shows one media item as an image and follows a MediaViewModel's LiveData.
 * Binding attaches one observer to the model's media. Each new value that differs from the last
 * clears the previous Glide load, shows or hides the premium notice and the play icon, and loads
 * the image, blurred and darkened when the item is blurred. Clicks anywhere on the widget go to
 * the bound model's notifyClick.
 */
package media

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.mvvm.Bindable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import app.posts.MediaType
import strings.StringUtils
import jp.wasabeef.glide.transformations.BlurTransformation
import uk.co.valroro.lippert.R
import jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation

class MediaWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr),
    Bindable<MediaViewModel> {

    override var vm: MediaViewModel? = null
    private var media: MediaData? = null
    private val mediaObserver = Observer<MediaData> { setMedia(it) }
    private val playImage: ImageView
    private val premiumContent: TextView
    private val premiumContentCta: Button
    private val widgetMediaImage: ImageView
    /**
     * Set to 1 after a blurred item loads and to 2 after any other item loads; it stays unchanged
     * when the url is blank.
     */
    var blurState: Int = 2
        private set //NO BLUR

    init {
        View.inflate(context, R.layout.widget_media, this)
        playImage = findViewById(R.id.play_image)
        premiumContent = findViewById(R.id.premium_content)
        premiumContentCta = findViewById(R.id.premium_content_cta)
        widgetMediaImage = findViewById(R.id.widget_media_image)

        // A non-clickable button does not consume the tap, so the tap reaches the widget's own
        // listener.
        premiumContentCta.isClickable = false
        setOnClickListener { vm?.notifyClick() }
    }

    override fun bind(owner: LifecycleOwner, vm: MediaViewModel) {
        // Unbinding first stops the old model's media from still driving this widget.
        unbind()
        this.vm = vm
        vm.media.observe(owner, mediaObserver)
    }

    override fun unbind() {
        vm?.media?.removeObserver(mediaObserver)
        vm = null
    }

    private fun setMedia(media: MediaData) {
        // Data class equality compares url, blur and type, so an identical value skips the reload.
        if (this.media == media) return

        this.media = media

        clearImage()

        premiumContentCta.visibility = if (media.blur) VISIBLE else GONE
        premiumContent.visibility = if (media.blur) VISIBLE else GONE

        playImage.visibility = if (media.isVideoLocked()) VISIBLE else GONE

        loadImage(media)
    }

    fun loadImage(media: MediaData) {
        if (StringUtils.isBlank(media.url)) return

        var request = Glide.with(context).load(media.url)

        val transform = if (media.blur) MultiTransformation(BlurTransformation(25, 10), BrightnessFilterTransformation(0.5f)) else null
        // GIFs keep Glide's default disk caching, and every other type loads with no disk cache.
        val fit = when (media.mediaType) {
            MediaType.GIF -> null
            else -> DiskCacheStrategy.NONE
        }

        if (transform != null) request = request.transform(transform) ?: request
        if (fit != null) request = request.diskCacheStrategy(fit) ?: request

        request.into(widgetMediaImage)

        blurState = if (media.blur) 1 else 2
    }

    fun clearImage() {
        Glide.with(context).clear(widgetMediaImage)
    }

    companion object
}
