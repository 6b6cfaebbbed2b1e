/*
 * Binds one archive item onto a reusable list or grid row and reports taps on it to the owner as
 * an item plus a numeric action code. bindCustomView stores the item in currentItem, which every
 * click handler reads. It then sets the title, the type icon and label, the duration and publish
 * date, the download indicator, the thumbnail, the premium ribbon and the list colours, in a fixed
 * order. Views are looked up lazily and most are nullable, so layouts that lack some of them still
 * work and each missing view is skipped. setListType and setItemHighlighted only store state that
 * the next bind reads, so callers set them before binding.
 */
package app.content

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.archive.ArchiveItem
import app.archive.ArchiveItemType
import app.archive.ArchiveViewMode
import app.billing.domain.AccountSource
import app.platform.DateFormatter
import app.duration.DurationFormatter
import images.ImageLoader
import imageloader.ImageLoadMode
import theme.ThemeColors
import app.util.ViewUtils
import app.archive.durationSeconds
import app.archive.file
import app.archive.fileType
import app.archive.name
import app.archive.premiumStatus
import paywall.bindLockIcon
import paywall.getPremiumLabel
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.disciple.core.kernel.model.value.PostImage
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.image.DAppCompatImageView
import uk.co.valroro.theme.widget.layout.DMaterialCardView
import uk.co.valroro.theme.widget.layout.DRelativeLayout
import uk.co.valroro.theme.widget.text.DTextView

/**
 * viewClickListener receives the bound item and one of ACTION_NORMAL, ACTION_DOWNLOAD or
 * ACTION_DELETE; the Void type argument means bindCustomView's extra data parameter can only be
 * null.
 */
class ContentItemViewHolder(private val rootView: View, private val viewClickListener: (item: ArchiveItem, action: Int) -> Unit): BaseEndlessListViewHolder2<ArchiveItem, Void>(rootView) {
    /**
     * Each view is found on first access and then cached; cardImage alone is non-nullable, so
     * every layout used with this holder must contain R.id.card_image.
     */
    private val title: TextView? by lazy { itemView.findViewById<TextView>(R.id.name) }
    private val liveIndicator: View? by lazy { itemView.findViewById<View>(R.id.live_indicator)}
    private val cardImage: ImageView by lazy { itemView.findViewById<ImageView>(R.id.card_image) }
    private val duration: TextView? by lazy { itemView.findViewById<TextView>(R.id.duration) }
    private val premiumContent: View? by lazy { itemView.findViewById<View>(R.id.premium_content) }
    private val archivePremiumBannerIndicator: View? by lazy { itemView.findViewById<View>(R.id.archive_premium_banner_indicator) }
    private val ribbonTop: View? by lazy { itemView.findViewById<View>(R.id.ribbon_top) }
    private val ribbonImage: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.ribbon_image) }
    private val ribbonText: TextView? by lazy { itemView.findViewById<TextView>(R.id.ribbon_text) }
    private val archivePremiumOverlay: View? by lazy { itemView.findViewById<View>(R.id.archive_premium_overlay) }
    private val articleTime: TextView? by lazy { itemView.findViewById<TextView>(R.id.article_time) }
    private val downloadButton: RelativeLayout? by lazy { itemView.findViewById<RelativeLayout>(R.id.download_button) }
    private val downloadProgress: ProgressBar? by lazy { itemView.findViewById<ProgressBar>(R.id.download_progress) }
    private val downloadImage: ImageView? by lazy {itemView.findViewById<ImageView>(R.id.download_image)  }
    private val downloadedCardView: DMaterialCardView? by lazy { itemView.findViewById<DMaterialCardView>(R.id.downloaded_card_view) }
    private val itemType: DTextView? by lazy { itemView.findViewById<DTextView>(R.id.item_type) }
    private val itemTypeIcon: DAppCompatImageView? by lazy { itemView.findViewById<DAppCompatImageView>(R.id.item_type_icon) }
    private val archiveTypeIcon: DAppCompatImageView? by lazy { itemView.findViewById<DAppCompatImageView>(R.id.archive_type_icon) }
    private val itemTime: DTextView? by lazy { itemView.findViewById<DTextView>(R.id.item_time) }
    private val archiveListPoint: DAppCompatImageView? by lazy { itemView.findViewById<DAppCompatImageView>(R.id.archive_list_point) }
    private val cardViewImage: DMaterialCardView? by lazy { itemView.findViewById<DMaterialCardView>(R.id.card_view_image) }
    private val controlsOverlay: DRelativeLayout? by lazy { itemView.findViewById<DRelativeLayout>(R.id.controls_overlay) }
    private val placeholder: View? by lazy { itemView.findViewById<View?>(R.id.placeholder) }
    private val durationFormatter: DurationFormatter = DurationFormatter()

    /**
     * Stays null until the first bind, and until then every click handler does nothing.
     */
    private var currentItem: ArchiveItem? = null
    /**
     * Read only when listType is FOLDER, where it decides the title highlight.
     */
    private var highlighted: Boolean = false

    /**
     * Null or any mode other than ARTICLE_LIST or LIST leaves the text and icon colours as the
     * layout defines them.
     */
    private var listType: ArchiveViewMode? = null

    init {
        rootView.setOnClickListener(::onRootClick)
        ribbonTop?.setOnClickListener(::onRibbonClick)
        downloadButton?.setOnClickListener(::onDownloadClick)
        rootView.setOnLongClickListener(::onLongClick)

        // The listener is attached once, at construction, and stays for every item this holder
        // later binds.
        ribbonTop?.let { attachLayoutListener(it) }
    }

    private fun onRootClick(v: View) {
        currentItem?.let { viewClickListener(it, ACTION_NORMAL) }
    }

    private fun onRibbonClick(v: View) {
        currentItem?.let { viewClickListener(it, ACTION_NORMAL) }
    }

    /**
     * The spinner replaces the download icon before the listener runs, so the tap shows feedback
     * at once; the next bind recomputes both views from the item in bindPremiumState.
     */
    private fun onDownloadClick(v: View) {
        currentItem?.let {
            downloadImage?.visibility = View.GONE
            downloadProgress?.visibility = View.VISIBLE
            viewClickListener(it, ACTION_DOWNLOAD)
        }
    }

    /**
     * Returning true consumes the long press, so releasing it does not also fire onRootClick.
     */
    private fun onLongClick(v: View): Boolean {
        currentItem?.let {
            viewClickListener(it, ACTION_DELETE)
        }
        return true
    }

    /**
     * VIDEO items always go through loadVideoThumb, even with no preview. Other items prefer the
     * "square_480" version by URL and otherwise fall back to loadSized at SQUARED_IMAGE_SIZE. With
     * no image, the placeholder is shown.
     */
    private fun bindImage(element: ArchiveItem) {
        val previewImage: ImageFromApi? = element.findPreviewImage()
        val image: ImageVersions2? = previewImage?.versions

        // A real preview hides the type icon and the card overlay that bindCustomView set earlier,
        // so the picture is not covered.
        if (image != null) {
            archiveTypeIcon?.visibility = View.GONE
            cardViewImage?.setOverlayVisible(false)
        }

        placeholder?.visibility = View.GONE

        // The view is reused across items, so it is cleared before any new load or the placeholder
        // branch.
        ImageLoader.clear(cardImage)

        if (element.fileType == ArchiveItemType.VIDEO) {
            ImageLoader.loadVideoThumb(image, cardImage, ImageLoadMode.PLAIN)
        } else if (image != null) {
            val ivImage = image.versions.get("square_480")
            if (ivImage != null) {
                ImageLoader.load(ivImage.url, cardImage, ImageLoadMode.PLAIN)
            } else {
               ImageLoader.loadSized(image, cardImage, ImageLoadMode.PLAIN, SQUARED_IMAGE_SIZE)
            }
        } else {
            placeholder?.visibility = View.VISIBLE
        }
    }

    /**
     * Both indicators start hidden and change only for active premium items of a downloadable
     * type. An item being downloaded shows the spinner, and one not yet downloaded shows the
     * download icon. An item already downloaded keeps both hidden.
     */
    private fun bindPremiumState(item: ArchiveItem) {
        downloadImage?.visibility = View.GONE
        downloadProgress?.visibility = View.GONE

        if (!item.premiumStatus.isActive || !item.hasDownloadableType()) return

        if (item.isBeingDownloaded()) {
            downloadImage?.visibility = View.GONE
            downloadProgress?.visibility = View.VISIBLE
        } else if (!item.isDownloaded()) {
            downloadImage?.visibility = View.VISIBLE
            downloadProgress?.visibility = View.GONE
        }
    }

    private fun bindContent(element: ArchiveItem) {
        bindLabels(element)
        applyListColors(element)
    }

    private fun bindLabels(element: ArchiveItem) {
        // A non-null source marks a locked item. It shows the ribbon parts and the banner, and it
        // hides the controls overlay, which is visible otherwise.
        val source: AccountSource? = element.premiumStatus.source
        val visibility = if (source != null) View.VISIBLE else View.GONE

        ribbonTop?.visibility = visibility
        ribbonImage?.visibility = visibility
        ribbonText?.visibility = visibility
        archivePremiumBannerIndicator?.visibility = visibility
        controlsOverlay?.visibility = if (source != null) View.GONE else View.VISIBLE
        // The lock overlay needs both image versions and a source; a locked item without images
        // gets only the ribbon.
        archivePremiumOverlay?.visibility =
            if (element.hasImageVersions && source != null) View.VISIBLE else View.GONE

        // Ribbon icon and text are filled only for locked items; otherwise they were just hidden,
        // so stale content is not visible.
        if (source == null) return

        ribbonImage?.let { ivRibbonImage ->
            source.bindLockIcon(ivRibbonImage)
        }

        ribbonText?.let {
            it.text = source.getPremiumLabel(it.getContext())
        }
    }

    /**
     * Runs only in the two list modes, after bindLabels, so colours reflect the same source check.
     */
    private fun applyListColors(currentItem: ArchiveItem) {
        if (listType != ArchiveViewMode.ARTICLE_LIST && listType != ArchiveViewMode.LIST) return

        val context = rootView.context

        var colorText = ThemeColors.of(context).colorOf("wall_text")
        var colorDetails = ThemeColors.of(context).colorOf("wall_detail")
        colorText = Color.argb(Color.alpha(colorText), Color.red(colorText), Color.green(colorText), Color.blue(colorText))
        colorDetails = Color.argb(Color.alpha(colorDetails), Color.red(colorDetails), Color.green(colorDetails), Color.blue(colorDetails))

        // The RGB channels are kept and only alpha is replaced, so an opaque 0xFF202020 becomes
        // 0x4C202020 (76 is 0x4C).
        if (currentItem.premiumStatus.source != null) {
            // About 30% opacity for locked items
            val alphaLock30 = 76
            colorText = Color.argb(alphaLock30, Color.red(colorText), Color.green(colorText), Color.blue(colorText))
            colorDetails = Color.argb(alphaLock30, Color.red(colorDetails), Color.green(colorDetails), Color.blue(colorDetails))
        }

        title?.setTextColor(ColorStateList.valueOf(colorText))

        itemTypeIcon?.setColorFilter(colorDetails, PorterDuff.Mode.SRC_IN)
        archiveListPoint?.setColorFilter(colorDetails, PorterDuff.Mode.SRC_IN)
        itemType?.setTextColor(ColorStateList.valueOf(colorDetails))
        articleTime?.setTextColor(ColorStateList.valueOf(colorDetails))
        itemTime?.setTextColor(ColorStateList.valueOf(colorDetails))
    }

    /**
     * bindImage runs after the icon branch, so a preview can undo the icon. bindContent runs last,
     * so ribbon visibility and colours win over earlier settings.
     */
    override fun bindCustomView(element: ArchiveItem, data: Void?) {
        currentItem = element
        title?.text = element.name
        // INVISIBLE keeps the indicator's space in the layout for non-live items, so row alignment
        // stays the same.
        liveIndicator?.visibility = if (element.fileType == ArchiveItemType.LIVE_STREAM) View.VISIBLE else View.INVISIBLE

        itemTypeIcon?.setImageDrawable(ContextCompat.getDrawable(rootView.context, getTypeIconRes(element.fileType)))
        itemType?.text = element.fileType.value

        // Audio items show a localized label instead of the raw type value
        if (element.fileType == ArchiveItemType.AUDIO) {
            itemType?.text = rootView.context.getString(R.string.audio)
        }

        downloadedCardView?.setOverlayVisible(true)

        // Audio, document and article cards always turn the image overlay on; bindImage turns it
        // off again if a preview exists.
        if (element.fileType == ArchiveItemType.AUDIO || element.fileType == ArchiveItemType.DOCUMENT || element.fileType == ArchiveItemType.ARTICLE) {
            cardViewImage?.setOverlayVisible(true)
        }

        // Zero means no thumbnail icon; for VIDEO, IMAGE or LIVE_STREAM the icon is hidden and
        // cardImage padding is reset to zero.
        val resId = getThumbnailIconRes(element)
        if (resId != 0) {
            archiveTypeIcon?.setImageDrawable(ContextCompat.getDrawable(archiveTypeIcon!!.context, resId))
            archiveTypeIcon?.visibility = View.VISIBLE
        } else {
            cardImage.setPadding(0, 0, 0, 0)
            archiveTypeIcon?.visibility = View.GONE
        }

        liveIndicator?.visibility = if (element.fileType == ArchiveItemType.LIVE_STREAM) View.VISIBLE else View.INVISIBLE

        bindPremiumState(element)

        // Media items show the same formatted length in both duration and itemTime, and the dot
        // separator is shown between fields.
        if (element.isMediaType()) {
            duration?.visibility = View.VISIBLE
            archiveListPoint?.visibility = View.VISIBLE
            itemTime?.visibility = View.VISIBLE
            duration?.text = durationFormatter.format(element.durationSeconds)
            itemTime?.text = durationFormatter.format(element.durationSeconds)
        } else {
            duration?.visibility = View.GONE
            itemTime?.visibility = View.GONE
            archiveListPoint?.visibility = View.GONE
            // The text is set to the zero-second format even though the view is hidden, so no
            // earlier item's length lingers.
            duration?.text = durationFormatter.format(0)
        }

        val image: PostImage? = element.file
        // Cleared first because the holder is reused, and the branches below only ever set a date.
        articleTime?.text = ""
        // The date needs a file with publishedAt and hidePublishedDate false. An article failing
        // this also loses the separator dot, while other types keep whatever the media branch
        // chose.
        if (image != null && image.publishedAt != null && !image.hidePublishedDate) {
            articleTime?.let { it.text = DateFormatter.format(image.publishedAt, itemView.context) }
            archiveListPoint?.visibility = View.VISIBLE
        } else if (element.fileType == ArchiveItemType.ARTICLE) {
            archiveListPoint?.visibility = View.GONE
            articleTime?.text = ""
        }

        // The highlight is applied only in FOLDER mode, and the title is not reset otherwise.
        if (listType == ArchiveViewMode.FOLDER) title?.let { ViewUtils.applyHighlight(it, highlighted)}

        bindImage(element)

        premiumContent?.visibility = View.GONE

        bindContent(element)
    }

    /**
     * Defaults to ic_document, so DOCUMENT, LIVE_STREAM and any other unlisted type all get the
     * document icon.
     */
    private fun getTypeIconRes(type: ArchiveItemType): Int {
        var iconRes = R.drawable.ic_document
        when (type) {
            ArchiveItemType.AUDIO -> iconRes = R.drawable.ic_soundwave
            ArchiveItemType.ARTICLE -> iconRes = R.drawable.ic_article
            ArchiveItemType.VIDEO -> iconRes = R.drawable.ic_play_circle_outline
            ArchiveItemType.IMAGE -> iconRes = R.drawable.ic_image
            else -> {
            }
        }
        return iconRes
    }

    /**
     * Only AUDIO, ARTICLE and DOCUMENT get a thumbnail icon; every other type returns 0, which
     * bindCustomView treats as none.
     */
    private fun getThumbnailIconRes(element: ArchiveItem): Int {
        var iconRes = 0
        when (element.fileType) {
            ArchiveItemType.AUDIO -> iconRes = R.drawable.ic_soundwave
            ArchiveItemType.ARTICLE -> iconRes = R.drawable.ic_article
            ArchiveItemType.DOCUMENT -> iconRes = R.drawable.ic_document
            else -> {
            }
        }
        return iconRes
    }

    private fun attachLayoutListener(view: View) {
        view.addOnLayoutChangeListener(LayoutChangeListener(view))
    }

    /**
     * Takes effect on the next bindCustomView, since only applyListColors and the highlight step
     * read it.
     */
    fun setListType(listType: ArchiveViewMode?) {
        this.listType = listType
    }

    /**
     * Takes effect on the next bindCustomView, and only when listType is FOLDER.
     */
    fun setItemHighlighted(highlighted: Boolean) {
        this.highlighted = highlighted
    }

    companion object {
        /**
         * The codes passed to viewClickListener: root and ribbon taps send 1, the download button
         * sends 2, and a long press sends 3.
         */
        const val ACTION_NORMAL = 1
        const val ACTION_DOWNLOAD = 2
        const val ACTION_DELETE = 3
        /**
         * Used only when a preview has no "square_480" version.
         */
        private const val SQUARED_IMAGE_SIZE = 300f
    }
}
