/*
 * Shows images full screen in one of two modes, chosen from the launch extras. The first shows a
 * single image from an ImageVersions2 parcelable in a plain ImageView. The second shows a
 * swipeable pager over a list of URL strings, starting at a given index. The companion builders
 * write the extras that onCreate reads back, so the keys on both sides must match. In pager mode,
 * page changes set currentPosition, which drives the arrow visibility; zoom callbacks hide the
 * arrows and close button while zoomed in and restore them near scale 1.
 */
package uk.co.valroro.domain.image

import imageviewer.ImagePagerAdapter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.ext.enableImmersiveMode
import app.ext.setStatusBarColor
import images.ImageLoader
import app.startup.BaseActivity2
import imageviewer.ZoomListener
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.theme.widget.image.DImageView
import uk.co.valroro.lippert.R
import com.ortiz.touchview.TouchImageView
import java.util.ArrayList

class ImageViewActivity : BaseActivity2(), ZoomListener {
    private var imageVersions: ImageVersions2? = null
    private var imageUrls: ArrayList<String>? = null
    /**
     * Set only by the page-change listener; updateArrows reads it, so it is 0 until a page is
     * reported as selected.
     */
    private var currentPosition = 0
    private var startIndex = 0
    private var pagerAdapter: ImagePagerAdapter? = null
    private var showCloseButton = true

    private lateinit var closeButton: DImageView
    private lateinit var gifImageView: ImageView
    private lateinit var imagePager: ViewPager
    private lateinit var imageListContainer: View
    private lateinit var leftArrow: View
    private lateinit var rightArrow: View
    private var loadingProgress: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBarColor(
            ContextCompat.getColor(this, R.color.fixed_color_black)
        )

        enableImmersiveMode()
        setContentView(R.layout.activity_image_viewer)

        val adapter = ImagePagerAdapter(
            this,
            this
        )
        pagerAdapter = adapter

        // Throws if the activity is started without extras, since both modes read their data from
        // them.
        val args = requireNotNull(intent.extras)

        imageVersions = args.getParcelable(ARG_IMAGE_ID)
        imageUrls = args.getStringArrayList(ARG_URLS)
        startIndex = args.getInt(ARG_START_INDEX, 0)
        // This literal key must match the one written in newUrlsArgs. The default of true keeps
        // the close button shown for version-mode launches, which never write it.
        showCloseButton = args.getBoolean("SHOW_CLOSE_BUTTON", true)

        closeButton = findViewById(
            R.id.close_button
        )
        closeButton.visibility = if (showCloseButton) View.VISIBLE else View.GONE
        closeButton.setOnClickListener {
            onBackPressed()
        }

        gifImageView = findViewById(
            R.id.gif_image
        )

        imagePager = findViewById(
            R.id.image_pager
        )

        imageListContainer = findViewById(
            R.id.image_pager_container_wrap
        )

        loadingProgress = findViewById(R.id.image_loading_progressbar)

        leftArrow = findViewById(R.id.content_image_container_left_arrow)
        rightArrow = findViewById(R.id.content_image_container_right_arrow)

        // Arrows start as GONE; after this, updateArrows and hideArrows only switch them between
        // VISIBLE and INVISIBLE.
        leftArrow.visibility = View.GONE
        rightArrow.visibility = View.GONE

        imagePager.adapter = adapter
        imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageSelected(position: Int) {
                currentPosition = position
                updateArrows()
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        leftArrow.setOnClickListener {
            // Clamped so a tap on the first page stays on page 0.
            imagePager.currentItem = Math.max(0, imagePager.currentItem - 1)
        }
        rightArrow.setOnClickListener {
            // Clamped to the last page; for example, with 3 images on page 2, a tap stays on page
            // 2.
            imagePager.currentItem = Math.min(adapter.count - 1, imagePager.currentItem + 1)
        }

        // The mode depends on whether the key is present, not on its value. newVersionsArgs always
        // writes the key, even for a null ImageVersions2, so those launches take this path.
        if (args.containsKey(ARG_IMAGE_ID)) {
            imageListContainer.visibility = View.GONE
            loadGif()
        } else {
            gifImageView.visibility = View.GONE
            showImagePager()
        }

    }

    private fun loadGif() {
        loadingProgress?.visibility = View.INVISIBLE

        // Only the first image version is used. A null versions object, an empty list or a null
        // baseUrl leaves the view empty, with no error.
        val gifModel = imageVersions?.images?.firstOrNull()
        val baseUrl = gifModel?.baseUrl

        if (baseUrl != null) {
            ImageLoader.load(gifImageView, baseUrl)
        }
    }

    private fun showImagePager() {
        imageListContainer.visibility = View.VISIBLE

        loadingProgress?.visibility = View.INVISIBLE
        // This mode requires imageUrls to be present in the extras.
        pagerAdapter?.setImages(false, imageUrls!!)
        imagePager.currentItem = startIndex
        updateArrows()
        pagerAdapter?.notifyDataSetChanged()
    }

    override fun onZoomChanged(move: TouchImageView) {
        val scale = move.currentZoom

        // Scales just above 1, such as 1.01, count as unzoomed, so the controls come back once the
        // image is nearly back to its normal size.
        if (scale < 1.02f) {
            closeButton.visibility = if (showCloseButton) View.VISIBLE else View.GONE
            updateArrows()
        } else {
            closeButton.visibility = View.GONE
            hideArrows()
        }

    }

    private fun updateArrows() {
        // For example, with 3 URLs, position 0 shows only the right arrow, position 1 shows both,
        // and position 2 shows only the left. INVISIBLE keeps each arrow's layout space.
        if (currentPosition > 0) {
            leftArrow.visibility = View.VISIBLE
        } else {
            leftArrow.visibility = View.INVISIBLE
        }

        if (currentPosition < (imageUrls!!.size - 1)) {
            rightArrow.visibility = View.VISIBLE
        } else {
            rightArrow.visibility = View.INVISIBLE
        }
    }

    private fun hideArrows() {
        leftArrow.visibility = View.INVISIBLE
        rightArrow.visibility = View.INVISIBLE
    }

    companion object {
        private const val ARG_URLS = "url"
        private const val ARG_START_INDEX = "index"
        private const val ARG_IMAGE_ID = "imageVersions2"

        /**
         * Writes only the versions key, so onCreate takes the single-image path and the close
         * button falls back to its default.
         */
        fun newVersionsArgs(imageVersions2: ImageVersions2?): Bundle {
            val args = Bundle()
            args.putParcelable(ARG_IMAGE_ID, imageVersions2)
            return args
        }

        /**
         * The close-button key written here must match the literal read in onCreate.
         */
        fun newUrlsArgs(url: ArrayList<String>, index: Int, showCloseButton: Boolean?): Bundle {
            val args = Bundle()
            args.putStringArrayList(ARG_URLS, url)
            args.putInt(ARG_START_INDEX, index)
            args.putBoolean("SHOW_CLOSE_BUTTON", showCloseButton!!)
            return args
        }
    }
}
