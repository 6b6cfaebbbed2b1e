/*
 * Shows an article's AMP page in a web view, with a bottom bar for comments, likes and sharing
 * driven by ArticleLikesViewModel. onViewCreated binds the views, hides the floating button and
 * action bar, registers the view model observers and then loads the AMP URL. Each onResume asks
 * the view model for the article; when it arrives, its id is stored in articleId, which the
 * comment and like handlers need before they act. Web view events can show or hide the bottom bar
 * independently of the showCommentsBar argument.
 */
package uk.co.valroro.domain.article

import actionbar.ActionBarBinder
import actionbar.ActionBarConfig
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.article.ArticleLikesViewModel
import app.fragment.getFloatingButton
import haptics.HapticFeedback
import javax.inject.Provider
import javax.inject.Inject
import app.permission.MediaCaptureFactory
import app.platform.NavigationHandler
import app.platform.ShareBuilder
import app.platform.StringProvider
import app.ui.ThemeColor
import uk.co.valroro.activity.HomeActivity
import uk.co.valroro.disciple.core.repository.article.model.ArticleAsset
import uk.co.valroro.feature.webview.AppWebView
import uk.co.valroro.feature.webview.AppWebViewContainer
import uk.co.valroro.feature.webview.WebViewContainer
import uk.co.valroro.lippert.R
import app.ext.ViewModelFactory
import app.webview.ArticleState
import app.webview.ErrorState
import app.webview.IdleState
import webview.WebViewContainerFactory
import dagger.hilt.android.AndroidEntryPoint
import app.webview.WebViewContainers

@Suppress("UNUSED_PARAMETER")
public abstract class ArticleFragment : Fragment(R.layout.activity_article) {

    @Inject
    lateinit var viewModelProvider: Provider<ArticleLikesViewModel>

    @Inject
    lateinit var stringProvider: StringProvider

    @Inject
    lateinit var shareHelper: ShareBuilder

    @Inject
    lateinit var heptic: HapticFeedback

    @Inject
    lateinit var serverUrl: String

    /**
     * Created as a property initializer, so it exists before any lifecycle callback and can be
     * handed to the web view container in initWebView.
     */
    private val pickMedia = MediaCaptureFactory.create(this)

    private lateinit var appWebView: AppWebView
    private lateinit var webViewContainer: WebViewContainer
    private lateinit var containerBottom: View
    private lateinit var commcommentButtonn: View
    private lateinit var commentCount: TextView
    private lateinit var likeCount: TextView
    private lateinit var likePostButton: View
    private lateinit var likePostButtonIcon: View
    private lateinit var likeProgressBar: ProgressBar
    private lateinit var sharePostButton: View

    // Id of the loaded asset, -1 until the article has loaded
    private var articleId: Long = -1

    /**
     * Lazy, so the injected provider is only read on first use, after injection. ViewModelProvider
     * keeps one instance per fragment, so provider.get() is only called when none exists yet.
     */
    private val viewModel by lazy {
        val provider = viewModelProvider
        ViewModelProvider(this, ViewModelFactory { provider.get() })
            .get(ArticleLikesViewModel::class.java)
    }

    /**
     * Recomputed on every access. Bundles without the parcelable key fall back to separate keys,
     * and require throws IllegalArgumentException when ARTICLE_ID is absent. For example,
     * ARTICLE_ID=42 alone gives Args(42, false, "", null).
     */
    private val args: Args
        get() = requireArguments().run {
            getParcelable<Args>("ArticleFragment_ARGS")
                ?: run {
                    val id = getLong("ARTICLE_ID", -1)
                    require(id != -1L) { "Make sure to create Fragment with ArticleFragment_ARGS key or ARTICLE_ID" }
                    Args(id, getBoolean("SHOW_COMMENTS_BAR"))
                }
        }

    /**
     * A non-null fullUrl replaces the built AMP address entirely; serverUrl and the article's id are only used
     * when it is null.
     */
    private val ampUrl: String
        get() = args.fullUrl ?: "$serverUrl/api/v2/articles/${args.articleId}/amp"

    /**
     * Runs on every resume, so counts and like state are reloaded each time the fragment returns
     * to the foreground.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadArticle(args.articleId.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run first, because every later step reads the lateinit view fields it assigns.
        bindViews(view)

        getFloatingButton()?.isVisible = false
        ActionBarBinder.getActionBarView(this)?.isVisible = false
        ActionBarBinder.setActionBarVisible(this, false)

        // This only sets the initial state; updateBottomBarVisibility shows the bar again on an
        // ErrorState event even when showCommentsBar is false.
        containerBottom.isGone = !args.showCommentsBar

        commcommentButtonn.setOnClickListener { onCommentButtonClick(it) }
        // Stays hidden until a loaded asset supplies a non-empty public URL.
        sharePostButton.isVisible = false
        likePostButton.setOnClickListener { onLikeButtonClick(it) }

        // assetLikeCount sets the number shown, while likeCount is used as a flag: any value above
        // zero marks the like icon as selected.
        viewModel.assetLikeCount.observe(viewLifecycleOwner) { onLikeCountChanged(it) }
        viewModel.likeCount.observe(viewLifecycleOwner) { onLikedChanged(it) }
        viewModel.article.observe(viewLifecycleOwner) { onAssetLoaded(it) }

        initWebView().loadUrl(ampUrl)
    }

    /**
     * Enables zoom, wraps the web view together with the media picker, and observes its events for
     * the life of the view. serverUrl and ampUrl are passed as a set, so equal values collapse to
     * one entry.
     */
    private fun initWebView(): AppWebViewContainer {
        val webView = appWebView.webView
        webView.settings.setSupportZoom(true)

        webViewContainer = WebViewContainerFactory.create(webView, pickMedia)
        webViewContainer.events.observe(viewLifecycleOwner) { updateBottomBarVisibility(this, it) }

        return WebViewContainers.create(appWebView, webViewContainer, setOf(serverUrl, ampUrl))
    }

    private fun bindViews(view: View) {
        appWebView = view.findViewById(R.id.app_web_view)
        containerBottom = view.findViewById(R.id.containerBottom)
        commcommentButtonn = view.findViewById(R.id.comment_button)
        commentCount = view.findViewById(R.id.comment_count)
        likeCount = view.findViewById(R.id.like_count)
        likePostButton = view.findViewById(R.id.like_post_button)
        likePostButtonIcon = view.findViewById(R.id.like_post_button_icon)
        likeProgressBar = view.findViewById(R.id.like_progress_bar)
        sharePostButton = view.findViewById(R.id.share_post_button)
    }

    /**
     * Serialized field by field. writeToParcel and createFromParcel must keep the same order:
     * long, int flag, string, nullable string.
     */
    data class Args(
        val articleId: Long,
        val showCommentsBar: Boolean,
        val shareTitle: String = "",
        val fullUrl: String? = null
    ) : Parcelable {

        override fun describeContents() = 0

        override fun writeToParcel(destination: Parcel, flags: Int) {
            destination.writeLong(articleId)
            // The Boolean is stored as 1 or 0, and any non-zero value reads back as true.
            destination.writeInt(if (showCommentsBar) 1 else 0)
            destination.writeString(shareTitle)
            destination.writeString(fullUrl)
        }

        companion object CREATOR : Parcelable.Creator<Args> {
            /**
             * shareTitle is asserted non-null because it defaults to "" and is always written;
             * fullUrl may come back null.
             */
            override fun createFromParcel(source: Parcel) =
                Args(
                    source.readLong(),
                    source.readInt() != 0,
                    source.readString()!!,
                    source.readString()
                )

            override fun newArray(size: Int) = arrayOfNulls<Args>(size)
        }
    }


    private fun setCommentCount(text: String, visible: Boolean) {
        commentCount.text = text
        commcommentButtonn.isVisible = visible
    }

    /**
     * Ends the loading state started by onLikeButtonClick by restoring the icon and hiding the
     * spinner. The count colour follows the liked flag.
     */
    private fun updateLikeState(isLiked: Boolean) {
        likePostButtonIcon.isSelected = isLiked
        likePostButtonIcon.isVisible = true
        likeProgressBar.isVisible = false
        likeCount.setTextColor(
            when (isLiked) {
                true -> ThemeColor.POST_TINT.colorInt(likeProgressBar.context)
                false -> ThemeColor.POST_DETAIL.colorInt(likeProgressBar.context)
            }
        )
    }

    /**
     * The listener is set even when the button is hidden, and it captures this asset's publicUrl.
     */
    private fun updateSharePost(publicUrl: String?) {
        sharePostButton.isVisible = !publicUrl.isNullOrEmpty()
        sharePostButton.setOnClickListener { onShareClick(publicUrl, it) }
    }

    /**
     * Only a HomeActivity host gets the title update; other hosts are skipped. requireActivity
     * throws if the fragment is detached.
     */
    private fun updateActionBarTitle(asset: ArticleAsset) {
        val config = ActionBarConfig.forTitle(asset.name)
        val activity = requireActivity() as? HomeActivity
        if (activity != null) {
            activity.actionBarController.setActionBarConfig(activity, config)
        }
    }

    companion object Handlers {

        fun createArguments(
            articleId: Long,
            showCommentsBar: Boolean,
            shareTitle: String,
            fullUrl: String?
        ) = bundleOf("ArticleFragment_ARGS" to Args(articleId, showCommentsBar, shareTitle, fullUrl))

        /**
         * IdleState hides the bar and ErrorState shows it; any other state leaves it unchanged. It
         * sits in the companion object but can still reach the private containerBottom.
         */
        private fun updateBottomBarVisibility(
            viewController: ArticleFragment,
            viewState: ArticleState
        ) {
            when {
                viewState == IdleState -> viewController.containerBottom.isVisible = false
                viewState is ErrorState -> viewController.containerBottom.isVisible = true
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @AndroidEntryPoint(ArticleFragment::class)
    class EntryPoint : Hilt_ArticleFragment_EntryPoint()

    private fun setLikeButtonVisible(isVisible: Boolean) {
        likePostButton.isVisible = isVisible
    }

    private fun setLikeCountText(count: Int) {
        // Zero or negative counts show empty text; for example, 3 shows "3".
        likeCount.text = if (count > 0) count.toString() else ""
    }

    private fun onCommentButtonClick(it: View) {
        // -1 means no asset has loaded yet, so there is no id to open comments for.
        if (articleId == -1L) {
            return
        }

        NavigationHandler.from(requireActivity())
            .openArticleComments(articleId, args.shareTitle)
    }

    /**
     * Swaps the icon for the spinner until the view model reports back. The current selected state
     * decides between like and unlike, and both calls pass the loaded asset id and the argument id
     * as strings.
     */
    private fun onLikeButtonClick(v: View) {
        if (articleId == -1L) {
            return
        }

        likeProgressBar.isVisible = true
        likePostButtonIcon.isVisible = false

        when (likePostButtonIcon.isSelected) {
            true -> viewModel.unlikeAsset(
                articleId.toString(),
                args.articleId.toString()
            )
            false -> {
                // Haptic feedback is given only when liking.
                heptic.performHaptic()
                viewModel.likeAsset(articleId.toString(), args.articleId.toString())
            }
        }
    }

    /**
     * Storing asset.id enables the comment and like handlers. An asset without a file is treated
     * as both likeable and commentable.
     */
    private fun onAssetLoaded(asset: ArticleAsset) {
        articleId = asset.id

        val likeable = asset.file?.likeable ?: true
        val commentable = asset.file?.commentable ?: true

        updateSharePost(asset.file?.publicUrl)

        setCommentCount(
            text = stringProvider.pluralText(
                R.plurals.comments,
                asset.commentsCount,
                R.string.wall_post_comment_button
            ),
            visible = commentable
        )
        setLikeCountText(asset.likesCount)
        setLikeButtonVisible(likeable)

        updateActionBarTitle(asset)
    }

    private fun onLikeCountChanged(count: Int) {
        setLikeCountText(count)
    }

    /**
     * A count of 1 or more marks the article as liked; 0 clears it.
     */
    private fun onLikedChanged(count: Int) {
        updateLikeState(count > 0)
    }

    /**
     * publicUrl may be null here, but the button is only visible when it is non-empty.
     */
    private fun onShareClick(publicUrl: String?, v: View) {
        shareHelper.share(publicUrl, args.shareTitle, requireActivity())
    }


}
