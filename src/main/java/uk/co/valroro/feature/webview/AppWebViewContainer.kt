/*
 * Wires an AppWebView to a WebViewContainer when the observed lifecycle reaches ON_CREATE. At that
 * point it subscribes to the container's events and load state for viewLifecycleOwner, and
 * registers URL interceptors and a download listener. Mailto and tel links are sent to external
 * activities. Downloads and http(s) links whose host is not among the allowed origins go to
 * openUrlAction. Load states and errors decide whether the web view or the error text is visible.
 */
package uk.co.valroro.feature.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.view.View
import android.webkit.URLUtil
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import webview.WebViewEvent as BaseFragment
import app.webview.EnableImmersiveMode
import webview.HideCustomViewEvent as HideFullScreenEvent
import webview.ReceivedErrorEvent as LoadFailed
import webview.PageFinishedEvent as LoadFinished
import webview.PageStartedEvent as LoadStarted
import webview.LoadState
import app.webview.OpenUrlAction
import webview.ProgressChangedEvent as ProgressEvent
import webview.ShowCustomViewEvent as ShowFullScreenEvent
import webview.ImageCallbacks as UrlInterceptor

/**
 * [AppWebViewContainer] is a class that handles binding an [AppWebView] and a [WebViewContainer] together.
 * It binds on [Lifecycle.Event.ON_CREATE].
 * It adds URL interceptors for handling links, mailto, and phone links.
 * It binds loading state and view events.
 */
class AppWebViewContainer(
    private val activity: FragmentActivity,
    private val viewLifecycleOwner: LifecycleOwner,
    private val webViewContainer: WebViewContainer,
    private val appWebView: AppWebView,
    private val openUrlAction: OpenUrlAction,
    private val enableImmersiveMode: EnableImmersiveMode,
    private val origins: Set<String>
) : LifecycleEventObserver {

    /**
     * Every other event is ignored; the observers set up here follow viewLifecycleOwner, not the
     * source passed in.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                observeEvents(webViewContainer)
                observeLoadState(webViewContainer)

                configureWebView(webViewContainer)
            }
            else -> Unit // no-op
        }
    }

    private fun isAllowedHost(url: String, hosts: Set<String>): Boolean =
        hosts.contains(Uri.parse(url).host.orEmpty())

    @Suppress("ComplexCondition", "ComplexMethod")
    private fun configureWebView(webViewContainer: WebViewContainer) {
        // Returns true only when a mailto or tel intent was built and an activity was started for
        // it; otherwise it returns false.
        webViewContainer.addInterceptor(object : UrlInterceptor {
            override fun intercept(url: String): Boolean {
                val intent = buildIntent(url)
                var canHandle = false

                if (intent != null) {
                    try {
                        activity.startActivity(intent)
                        canHandle = true
                    } catch (e: ActivityNotFoundException) {
                        // no app can handle the intent
                    }
                }

                return canHandle
            }
        })

        // With an empty origins set, this interceptor is not added at all, so http(s) links are
        // never sent out by host.
        if (origins.isNotEmpty()) {
            val hosts = origins.mapNotNull { Uri.parse(it).host }.toSet()
            webViewContainer.addInterceptor(object : UrlInterceptor {
                override fun intercept(url: String): Boolean {
                    // Non-http(s) schemes and allowed hosts return false; for any other host the
                    // result is what openUrlAction.open returns.
                    return if ((URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) && !isAllowedHost(url, hosts)) {
                        openUrlAction.open(url)
                    } else {
                        false
                    }
                }
            })
        }

        // Only the download URL is forwarded, to the same openUrlAction used for outside links.
        webViewContainer.webView.setDownloadListener(::onDownloadStart)
    }

    @Suppress("ReturnCount")
    private fun buildIntent(url: String): Intent? {
        val uri = Uri.parse(url)
        return when {
            // A mailto link opens a chooser over ACTION_SENDTO, a tel link opens the dialer with
            // the number filled in without placing a call, and anything else gives null.
            MailTo.isMailTo(url) ->
                Intent.createChooser(Intent(Intent.ACTION_SENDTO, uri), null)
            url.startsWith("tel:") ->
                Intent(Intent.ACTION_DIAL, uri)
            else ->
                null
        }
    }

    private fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        openUrlAction.open(url)
    }

    private fun observeEvents(webViewContainer: WebViewContainer) {
        webViewContainer.events.observe(viewLifecycleOwner) {
            handleViewEvent(it)
        }
    }

    private fun observeLoadState(webViewContainer: WebViewContainer) {
        webViewContainer.state.observe(viewLifecycleOwner) {
            handleLoadState(it)
        }
    }

    /**
     * Events of any kind other than the three below have no effect.
     */
    private fun handleViewEvent(event: BaseFragment) {
        when (event) {
            is ShowFullScreenEvent -> {
                // Immersive mode is switched on before the custom view is shown, and switched off
                // as it is hidden.
                enableImmersiveMode(true)
                appWebView.showFullScreen(event.view)
            }
            is HideFullScreenEvent -> {
                enableImmersiveMode(false)
                appWebView.hideFullScreen()
            }
            is ProgressEvent -> {
                appWebView.setProgress(event.progress)
                // Progress means loading is under way, so any earlier error is hidden while the
                // page is shown.
                if (appWebView.webView.visibility == View.VISIBLE) {
                    appWebView.errorText.visibility = View.GONE
                }
            }
        }
    }

    private fun handleLoadState(state: LoadState) {
        when (state) {
            is LoadStarted -> {
                appWebView.setLoading(true)
                appWebView.webView.visibility = View.VISIBLE
                appWebView.errorText.visibility = View.GONE
            }
            is LoadFinished -> {
                appWebView.setLoading(false)
                appWebView.webView.visibility = View.VISIBLE
                appWebView.errorText.visibility = View.GONE
            }
            is LoadFailed -> {
                // Errors from subresources are ignored, so only a failed main page replaces the
                // web view with the error text.
                if (state.request.isForMainFrame) {
                    appWebView.setLoading(false)
                    appWebView.webView.visibility = View.GONE
                    appWebView.errorText.visibility = View.VISIBLE
                    appWebView.errorText.text = state.error.description
                }
            }
        }
    }

    /**
     * Failures reported through the callback get the same error layout as a main-frame load error,
     * with the throwable's message as the text.
     */
    fun loadUrl(url: String) {
        webViewContainer.loadUrl(url) { throwable ->
            appWebView.setLoading(false)
            appWebView.webView.visibility = View.GONE
            appWebView.errorText.visibility = View.VISIBLE
            appWebView.errorText.text = throwable.message
        }
    }

    /**
     * Hilt entry point that exposes the immersive-mode and open-URL actions bound in the
     * ActivityComponent.
     */
    @EntryPoint
    @InstallIn(ActivityComponent::class)
    interface Dependencies {
        val enableImmersiveMode: EnableImmersiveMode

        val openUrlAction: OpenUrlAction
    }
}
