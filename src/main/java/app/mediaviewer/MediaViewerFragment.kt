/*
 * Shows a full-screen pager of images and videos, plays only the selected video, and restores the
 * page and playback position after recreation. onViewCreated reads the items and start index from
 * the arguments or saved state and submits them to MediaPagerAdapter. Once the list is applied, it
 * jumps to the page and resumes the saved video position after the next layout. A page-change
 * callback pauses the neighbouring video holders and plays the selected one, found through the
 * pager's inner RecyclerView. Image holders register their Glide cleanup in the adapter's shared
 * CompositeDisposable, which is cleared when onDestroyView removes the adapter.
 */
package app.mediaviewer

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import actionbar.ActionBarBinder
import actionbar.ActionBarConfig
import app.ext.enableImmersiveMode
import app.glide.onLoadFailed
import app.glide.onResourceReady
import app.pager.ViewPagerRecycler
import app.wall.immersive.VideoPlayerViewHolder
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import com.bumptech.glide.request.target.ViewTarget
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.repository.video.VideoRepository
import uk.co.valroro.domain.video.MediaItem
import uk.co.valroro.lippert.R
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject

abstract class MediaViewerFragment : Fragment(R.layout.section_media_viewer) {

    private lateinit var viewPager: ViewPager2
    private lateinit var onPageChangeCallback: ViewPager2.OnPageChangeCallback

    /**
     * Concrete subclass of this abstract fragment, marked for Hilt injection, which supplies
     * videoRepository.
     */
    @AndroidEntryPoint(MediaViewerFragment::class)
    class ClearingMediaViewerFragment : Hilt_MediaViewerFragment_ClearingMediaViewerFragment() {
        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    @Inject
    lateinit var videoRepository: VideoRepository

    /**
     * Saves the page index and, if that page is an attached video holder, its playback position.
     * Nothing is saved when the view was never created.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!::viewPager.isInitialized) return
        outState.putInt("CURRENT_ITEM", viewPager.currentItem)
        findVideoHolder(viewPager.currentItem)?.let { holder ->
            outState.putLong("SAVED_POSITION", holder.getPlaybackPosition())
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Lets the screen rotate while the viewer is shown; onDestroyView locks it back to
        // portrait.
        setSensorOrientation()
        enableImmersiveMode()
        ActionBarConfig.fromContext(view.context)
            .apply {
                visible = false
            }
            .also {
                ActionBarBinder.bind(this, it, persistent = false)
            }
        val items = requireArguments().getParcelableArrayList<MediaItem>("items") ?: emptyList()
        // A restored bundle takes priority, giving its saved page index or 0 when the key is
        // missing. Otherwise the requested start position is used.
        val initially = bundle?.getInt("CURRENT_ITEM", 0) ?: requireArguments().getInt("position")
        val adapter = MediaPagerAdapter(videoRepository)
        viewPager = view.findViewById(R.id.pager)
        viewPager.adapter = adapter
        // The callback runs after the list is applied, so the target page exists before it is
        // selected. Jumping without animation avoids scrolling through the pages in between.
        adapter.submitList(items) {
            viewPager.setCurrentItem(initially, false)
            bundle?.restoreSavedPosition(initially)
        }
        // Only the selected page plays; its neighbours are paused
        val pageChangeCallback =
            object : ViewPager2.OnPageChangeCallback() {
                // For example, selecting page 3 pauses holders 2 and 4 and plays 3. Holders that
                // are not videos or not attached come back as null and are skipped.
                override fun onPageSelected(position: Int) {
                    findVideoHolder(position - 1)?.pause()
                    findVideoHolder(position)?.handlePlayRequest()
                    findVideoHolder(position + 1)?.pause()
                }
            }
        viewPager.registerOnPageChangeCallback(pageChangeCallback)
        onPageChangeCallback = pageChangeCallback
    }

    /**
     * Runs only when a non-negative position was saved; the default of -1 means none was. The
     * page's holder is not available until the pager lays out, so the seek waits for the next
     * layout change, and the listener removes itself so it fires once.
     */
    private fun Bundle.restoreSavedPosition(adjacentIndex: Int) {
        getLong("SAVED_POSITION", -1L)
            .takeIf { it >= 0 }
            ?.also { savedPosition ->
                viewPager.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int,
                        oldRight: Int, oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        findVideoHolder(adjacentIndex)?.also { holder ->
                            holder.handlePlayRequest(savedPosition)
                        }
                    }
                })
            }
    }

    /**
     * Returns null when no attached holder has that adapter position or when the holder shows an
     * image.
     */
    private fun findVideoHolder(index: Int): VideoPlayerViewHolder? =
        ViewPagerRecycler.getRecyclerView(viewPager)
            .findViewHolderForAdapterPosition(index) as? VideoPlayerViewHolder

    override fun onDestroyView() {
        lockPortrait()
        // Removing the adapter detaches it from the RecyclerView, which triggers
        // onDetachedFromRecyclerView and releases the image loads held in its disposables.
        viewPager.unregisterOnPageChangeCallback(onPageChangeCallback)
        viewPager.adapter = null
        super.onDestroyView()
    }

    private fun setSensorOrientation() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun lockPortrait() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Shows each MediaItem on its own page, diffed with MediaItem.DiffCallback. Every holder it
     * creates shares one CompositeDisposable.
     */
    class MediaPagerAdapter(val videoRepository: VideoRepository) :
        ListAdapter<MediaItem, RecyclerView.ViewHolder>(MediaItem.DiffCallback) {
        /**
         * Video items use the player layout and all others the image layout; for example, an item
         * with isVideo true gets view type 0.
         */
        override fun getItemViewType(position: Int): Int =
            if (getItem(position).isVideo)
                VIEW_TYPE_VIDEO
            else
                VIEW_TYPE_IMAGE

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == VIEW_TYPE_VIDEO) {
                inflater.inflate(
                    R.layout.item_wall_immersive_media3_player,
                    parent,
                    false
                ).let {
                    // Each new holder receives the adapter-wide disposables, so clearing them
                    // reaches every holder created so far.
                    VideoPlayerViewHolder(it, disposables, videoRepository) { }
                }
            } else if (viewType == VIEW_TYPE_IMAGE) {
                inflater.inflate(R.layout.activity_single_image_viewer, parent, false).let {
                    ImageViewHolder(it, disposables)
                }
            } else throw UnsupportedOperationException("There is no view of type $viewType")
        }

        /**
         * Video holders are bound by item id only; image holders are bound only when the item has
         * an image.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ImageViewHolder) {
                getItem(position).image?.also {
                    holder.bindImage(it)
                }
            }
            if (holder is VideoPlayerViewHolder) {
                val videoId = getItem(position).id
                holder.bindVideo(videoId)
            }
        }

        /**
         * Runs when the adapter is removed from the pager. A cleared CompositeDisposable stays
         * usable, so holders created later can still add to it.
         */
        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            disposables.clear()
        }

        /**
         * Initialized in the constructor, before any holder is created, even though it is declared
         * after the methods that use it.
         */
        private val disposables = CompositeDisposable()

        class ImageViewHolder(itemView: View, disposables: CompositeDisposable) :
            RecyclerView.ViewHolder(itemView) {
            val image = itemView.findViewById<ImageView>(R.id.image)
            val progress = itemView.findViewById<View>(R.id.image_loading_progressbar)

            private var imageTarget: ViewTarget<ImageView, Drawable>? = null

            init {
                // This Disposable cancels the holder's pending Glide request and drops the target
                // when the adapter clears its disposables. The flag only records that this has
                // happened.
                disposables.add(object : Disposable {
                    private val disposed = AtomicReference(false)
                    override fun isDisposed(): Boolean = disposed.get()

                    override fun dispose() {
                        imageTarget?.request?.clear()
                        imageTarget = null
                        disposed.set(true)
                    }
                })
            }

            // Loads the image variant chosen by bestByHeight. Any earlier request on this holder
            // is cleared first, so an old load cannot land in the newly bound item; a missing or
            // blank URL just empties the view.
            fun bindImage(imageFromApi: ImageFromApi) {
                val url = imageFromApi
                    .bestByHeight()
                    ?.baseUrl
                if (url.isNullOrBlank()) {
                    imageTarget?.request?.clear()
                    imageTarget = null
                    image.setImageDrawable(null)
                } else {
                    // The spinner stays visible until Glide reports either success or failure.
                    progress.visibility = View.VISIBLE
                    imageTarget?.request?.clear()
                    imageTarget =
                        Glide.with(image.context)
                            .load(url)
                            .fitCenter()
                            .onLoadFailed { _, _, _, _ ->
                                progress.visibility = View.GONE
                            }
                            .onResourceReady { _, _, _, _, _ ->
                                progress.visibility = View.GONE
                            }
                            .into(image)
                }
            }
        }

        companion object {
            const val VIEW_TYPE_VIDEO = 0
            const val VIEW_TYPE_IMAGE = 1
        }
    }

    companion object {
        /**
         * Builds the arguments that onViewCreated reads: the items under "items" and the start
         * page under "position".
         */
        fun createArguments(items: List<MediaItem>, position: Int): Bundle =
            bundleOf(
                "items" to ArrayList(items),
                "position" to position,
            )
    }
}
