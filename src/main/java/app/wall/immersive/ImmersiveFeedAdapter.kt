/*
 * Feeds an immersive post screen from a list of ImmersiveItem values, mapping each item class to a
 * view type and building the matching header, video, web or image holder. Video holders register
 * in the shared compositeDisposable, which is cleared when the adapter leaves its RecyclerView,
 * and they are paused on detach and recycle. The host starts or stops playback through
 * updateVideoPlayback, while web holders open their link whenever they are attached.
 */
package app.wall.immersive

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.platform.NavigationHandler
import app.util.ViewUtils
import io.reactivex.disposables.CompositeDisposable
import paywall.PaywallNavigator
import uk.co.valroro.analytics.AnalyticsEventsFacade
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.repository.video.VideoRepository
import uk.co.valroro.lippert.R

class ImmersiveFeedAdapter constructor(
    private val layoutManager: LinearLayoutManager,
    private val analyticsEventsFacade: AnalyticsEventsFacade,
    private val deepLinkExecutor: DeepLinkExecutor,
    private val videoRepository: VideoRepository,
    private val compositeDisposable: CompositeDisposable,
    private val navigator: PaywallNavigator?,
    private val navigationHandler: NavigationHandler
) : ListAdapter<ImmersiveItem, RecyclerView.ViewHolder>(
    ImmersiveItem.DIFF_CALLBACK
) {
    /**
     * The header holder receives the value current at its creation, so set this before the first
     * layout; image holders read it at click time.
     */
    var listener: ImmersiveCallback? = null

    var onHeaderClick: (() -> Unit)? = null
    var onRetry: (() -> Unit)? = null
    private val deepLinkArgumentsFactory = DeepLinkArgumentsFactory()

    /**
     * Opens the link on every attach; openLink reads the item stored by bind, which RecyclerView
     * performs before attaching the view.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        (holder as? PostElementWebViewHolder)?.openLink()
    }

    /**
     * onCreateViewHolder treats any id other than header, video and images as web.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_VIDEO = 1
        private const val TYPE_WEB = 2
        private const val TYPE_IMAGES = 3
    }

    /**
     * Acts only on the holder at the first visible position, and only if it is a video holder;
     * otherwise nothing happens.
     */
    fun updateVideoPlayback(
        layoutManager: LinearLayoutManager,
        recyclerView: RecyclerView,
        playing: Boolean
    ) {
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(
            layoutManager.findFirstVisibleItemPosition()
        )
        if (viewHolder !is VideoPlayerViewHolder) return
        if (playing) {
            viewHolder.handlePlayRequest()
        } else {
            viewHolder.pause()
        }
    }

    /**
     * Any item outside these four classes throws instead of returning a type.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is HeaderItem -> TYPE_HEADER
        is VideoItem -> TYPE_VIDEO
        is WebItem -> TYPE_WEB
        is ImageItem -> TYPE_IMAGES
        else -> throw NoSuchElementException("We have received null item at position=$position")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (holder.itemViewType) {
            TYPE_HEADER -> (holder as HeaderViewHolder).bind(item as HeaderItem, position, itemCount)
            // Binding the id starts the URL load and a play request follows; a video item whose
            // video is null leaves the holder unbound.
            TYPE_VIDEO -> (holder as? VideoPlayerViewHolder)?.let { videoHolder ->
                val videoItem = (item as? VideoItem)
                videoItem?.let {
                    videoItem.video?.let { video ->
                        videoHolder.bindVideo(video.id)
                        videoHolder.handlePlayRequest()
                    }
                }
            }
            TYPE_WEB -> (holder as PostElementWebViewHolder).bind(item as WebItem)
            TYPE_IMAGES -> (holder as ImageViewHolder).bind(
                (item as ImageItem).image
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            // Passes the current navigator, listener and onHeaderClick values, not live links to
            // the fields.
            TYPE_HEADER -> HeaderViewHolder(
                ViewUtils.inflate(parent, R.layout.item_wall_immersive_header),
                navigator,
                listener,
                onHeaderClick
            )
            TYPE_VIDEO -> VideoPlayerViewHolder(
                ViewUtils.inflate(parent, R.layout.item_wall_immersive_media3_player),
                compositeDisposable, videoRepository,
                { }
            )
            TYPE_IMAGES -> ImageViewHolder(
                ViewUtils.inflate(parent, R.layout.item_wall_immersive_image),
                onClick = { listener?.onHeaderClick() }
            )
            else -> {
                PostElementWebViewHolder(
                    ViewUtils.inflate(parent, R.layout.item_wall_immersive_web),
                    layoutManager,
                    deepLinkExecutor,
                    analyticsEventsFacade,
                    navigationHandler,
                    deepLinkArgumentsFactory

                )
            }
        }

    /**
     * Clearing disposes the Disposable each video holder registered, which releases its player;
     * the composite stays usable for holders created later.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        compositeDisposable.clear()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        (holder as? VideoPlayerViewHolder)?.pause()
    }

    /**
     * Pauses before the holder is reused for another position.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? VideoPlayerViewHolder)?.pause()
    }
}
