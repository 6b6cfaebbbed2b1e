/*
 * Shows one web page in an AppWebView, configured from a parcelable Args stored in the fragment
 * arguments. Once the view exists, the fragment finds the activity's share indicator, applies the
 * colour scheme, and hides the floating button and action bar. It then builds a WebViewContainer
 * for the view's WebView and loads args.url through the attached container. When sharing is
 * allowed, the indicator is shown on resume and shares the URL with the activity title;
 * onDestroyView hides and releases it again.
 */
package uk.co.valroro.feature.webview

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.os.bundleOf
import androidx.core.view.isVisible

import actionbar.ActionBarConfig
import actionbar.getActionBar
import actionbar.setConfig
import actionbar.setVisible
import app.fragment.getFloatingButton
import app.permission.MediaCaptureFactory
import app.platform.ShareBuilder
import app.ui.ThemeColor
import app.webview.WebViewBaseFragment
import webview.WebViewContainerFactory
import webview.attachContainer

import javax.inject.Inject

import kotlinx.parcelize.Parcelize

import uk.co.valroro.feature.mediapicker.PickMedia
import uk.co.valroro.lippert.R

class WebViewFragment : WebViewBaseFragment() {

    /**
     * Re-read from the bundle on every access; throws when the arguments are missing or hold no
     * Args under ARGS.
     */
    private val args get() = requireArguments().getParcelable<Args>(ARGS)
        ?: throw IllegalArgumentException("Make sure to create Fragment with $ARGS key")

    @Inject
    lateinit var shareHelper: ShareBuilder

    /**
     * Injected plain String; passed to attachContainer only when externalLinkInBrowser is set.
     */
    @Inject
    lateinit var serverUrl: String

    private var shareIndicator: ImageView? = null

    private lateinit var appWebView: AppWebView
    private lateinit var webViewContainer: WebViewContainer
    private val pickMedia: PickMedia = MediaCaptureFactory.create(this)

    private val viewCache = mutableMapOf<Int, View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        AppWebView.create(inflater.context)

    override fun onResume() {
        super.onResume()
        if (args.allowSharing) {
            val url = args.url
            showShareIndicator(url)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        shareIndicator = requireActivity().findViewById(R.id.share_indicator)
        bindAppWebView()
        configureToolbar()
        // bindAppWebView must run first, since buildContainer reads the lateinit appWebView and
        // would throw if it were unset.
        buildContainer().loadUrl(args.url)
    }

    private fun buildContainer(): AppWebViewContainer {
        val webView = appWebView.webView
        webView.settings.setSupportZoom(args.supportZoom)
        webViewContainer = WebViewContainerFactory.create(webView, pickMedia)
        // The set holds serverUrl only when externalLinkInBrowser is true and is empty otherwise.
        return appWebView.attachContainer(
            webViewContainer,
            if (args.externalLinkInBrowser) setOf(serverUrl) else emptySet()
        )
    }

    private fun bindAppWebView() {
        // The cast holds because onCreateView returns an AppWebView.
        val appWebView: AppWebView = requireView() as AppWebView
        appWebView.setColorScheme(args.colorScheme)
        this.appWebView = appWebView
    }

    private fun showShareIndicator(url: String?) {
        // Does nothing when the activity has no share_indicator view.
        val shareIndicator = shareIndicator ?: return

        // A null url hides the indicator and keeps its old listener; onDestroyView clears that
        // listener itself.
        shareIndicator.isVisible = url != null

        if (url == null) {
            return
        }

        val tintColor = ThemeColor.TOP_BAR_TEXT.colorInt(shareIndicator.context)
        // Falls back to an empty title when the activity has none.
        val title = requireActivity().title ?: ""
        shareIndicator.setColorFilter(tintColor)
        shareIndicator.setOnClickListener { onShareClicked(url, title, it) }
    }

    private fun configureToolbar() {
        getFloatingButton()?.isVisible = false
        getActionBar()?.isVisible = false
        setConfig(config = ActionBarConfig.WEBVIEW.withTitle(args.pageTitle))
        setVisible(false)
    }

    override fun onDestroyView() {
        // The indicator belongs to the activity and outlives this view, so it is hidden and
        // detached here.
        showShareIndicator(null)
        shareIndicator?.setOnClickListener(null)
        shareIndicator = null
        super.onDestroyView()
        clearViews()
    }

    private fun onShareClicked(url: String, title: CharSequence, view: View) {
        // Does nothing once the fragment is detached and activity is null.
        activity?.let { shareHelper.share(url, title, it) }
    }

    @Parcelize
    data class Args(
        val url: String,
        val allowSharing: Boolean = false,
        val externalLinkInBrowser: Boolean = false,
        val pageTitle: String? = null,
        val supportZoom: Boolean = false,
        val colorScheme: AppWebView.ColorScheme? = null
    ) : Parcelable {
        fun toBundle() = bundleOf(ARGS to this)
    }

    fun clearViews() {
        viewCache.clear()
    }

    companion object {

        const val ARGS = "WebViewFragment_ARGS"

        /**
         * Gives the same bundle as Args.toBundle, under the ARGS key that args reads back.
         */
        fun createArguments(args: Args): Bundle = bundleOf(ARGS to args)
    }
}
