/*
 * Binds one content element of a search list: its title, type icon, publication time, preview
 * image and premium indicators. A click on the row passes the last bound ArchiveItem to viewClick.
 * The views are looked up lazily and most are nullable, so binding skips any view the layout
 * lacks. Order matters: bindContent first shows the card and icon, then loadImage may hide them
 * again, and bindMedia sets the premium views last.
 */
package app.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.archive.ArchiveItem
import app.archive.ArchiveItemType
import com.google.android.material.card.MaterialCardView
import views.bindClick
import extensions.setDrawable
import imageloader.ImageLoadMode
import images.ImageLoader
import paywall.bindLockIcon
import platform.format
import app.ui.setVisible
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.lippert.R

class ContentViewHolder(
    rootView: View,
    private val viewClick: (archiveItem: ArchiveItem) -> Unit
) : BaseEndlessListViewHolder2<ListElement, Void>(rootView) {

    private val titleView: TextView? by lazy { itemView.findViewById<TextView>(R.id.name) }
    private val typeIconView: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.archive_type_icon) }
    /**
     * Unlike the other views, imageView is declared non-null, so the layout must contain
     * card_image.
     */
    private val imageView: ImageView by lazy { itemView.findViewById<ImageView>(R.id.card_image) }
    private val timeView: TextView? by lazy { itemView.findViewById<TextView>(R.id.article_time) }
    private val cardView: MaterialCardView? by lazy { itemView.findViewById<MaterialCardView>(R.id.card_view_image) }

    private val premiumBannerView: View? by lazy { itemView.findViewById<View>(R.id.archive_premium_banner_indicator) }
    private val premiumTextView: ImageView? by lazy {
        itemView.findViewById<ImageView>(R.id.archive_premium_banner_text_indicator)
    }

    private val premiumOverlayView: View? by lazy { itemView.findViewById<View>(R.id.archive_premium_overlay) }

    /**
     * Set on each successful bind and read by the click listener. A click therefore reports the
     * item bound last, and a click before any bind is ignored.
     */
    private var boundContent: ListElement.ContentElement? = null

    init {
        rootView.bindClick {
            boundContent?.let {
                viewClick(it.item)
            }
        }
    }

    private fun bindContent(data: ListElement?, list: Void?) {

        // Elements of other ListElement kinds return early and leave the previous binding and
        // boundContent as they were.
        if (data !is ListElement.ContentElement) {
            return
        }

        boundContent = data
        val item = data.item

        titleView?.text = item.getName()

        // For these three file types the card is shown here. loadImage hides it again when a
        // preview image exists, so that call has to come after this step.
        if (item.getFileType() == ArchiveItemType.AUDIO ||
            item.getFileType() == ArchiveItemType.DOCUMENT ||
            item.getFileType() == ArchiveItemType.ARTICLE) {

            cardView?.setVisible(true)
        }

        // The icon gets the same drawable and becomes visible on every bind. loadImage hides it
        // when preview versions are present.
        typeIconView?.apply {
            setDrawable(ContextCompat.getDrawable(context, R.drawable.ic_article))
            visibility = View.VISIBLE
        }

        //bind time
        if (item.getFile()?.publishedAt != null && item.getFile()?.hidePublishedDate == false) {
            // The date shows only when publishedAt is set and hidePublishedDate is exactly false.
            // A null hidePublishedDate takes the else branch and clears the text.
            timeView?.text = item.getFile()!!.publishedAt!!.format(itemView.context)
        } else {
            // Items without a shown date have their time cleared, so no text remains from an
            // earlier bind.
            timeView?.text = ""
        }

        // Image loading runs after the icon and card are set because it overrides their
        // visibility.
        loadImage(item)
        bindMedia(item)
    }

    /**
     * Picks the source for imageView. Videos always go through loadVersions, even when versions is
     * null. Other types stop when there is no preview, use the square_480 URL if it exists, and
     * otherwise fall back to loadVersionsWithSize.
     */
    private fun loadImage(item: ArchiveItem) {
        val versions = item.findPreviewImage()?.versions

        versions?.let {
            typeIconView?.visibility = View.GONE
            cardView?.setVisible(false)
        }

        // Clearing first cancels any earlier request on this recycled view. A non-video item
        // without a preview therefore leaves the image empty.
        ImageLoader.clear(imageView)

        if (item.getFileType() == ArchiveItemType.VIDEO) {
            ImageLoader.loadVersions(versions, imageView, ImageLoadMode.PLAIN)
        } else {
            if (versions == null) return

            val squareVersion = versions.versions["square_480"]
            if (squareVersion != null) {
                ImageLoader.loadUrl(
                    squareVersion.url,
                    imageView,
                    ImageLoadMode.PLAIN
                )
            } else {
                // The size argument evaluates to 180 * 500 / 300 = 300f.
                ImageLoader.loadVersionsWithSize(
                    versions,
                    imageView,
                    ImageLoadMode.PLAIN,
                    180f * 500 / 300
                )
            }
        }
    }

    /**
     * The banner and its text show only when a premium account is present. The overlay also needs
     * the image-versions flag: an account without the flag gives a visible banner and a hidden
     * overlay.
     */
    private fun bindMedia(item: ArchiveItem) {

        val premiumAccount = item.getPremiumStatus().account

        premiumBannerView?.visibility = if (premiumAccount != null) View.VISIBLE else View.GONE
        premiumTextView?.visibility = if (premiumAccount != null) View.VISIBLE else View.GONE

        // The lock icon is bound only when both the account and the text indicator view exist.
        premiumAccount?.let { account ->
            premiumTextView?.let { account.bindLockIcon(it) }
        }
        premiumOverlayView?.visibility = if (item.hasImageVersionsFlag() && premiumAccount != null) View.VISIBLE else View.GONE
    }

    /**
     * Entry point from the base holder. It delegates to bindContent, which does not use the list
     * argument.
     */
    override fun bindCustomView(element: ListElement, list: Void?) {
        bindContent(element, list)
    }
}
