package webview

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.lifecycle.findViewTreeLifecycleOwner
import common.resources.findFragmentActivity
import dagger.hilt.android.EntryPointAccessors
import uk.co.valroro.feature.mediapicker.PickMedia
import uk.co.valroro.feature.webview.AppWebView
import uk.co.valroro.feature.webview.AppWebViewContainer
import uk.co.valroro.feature.webview.WebViewContainer

/** Builds the container that loads the server's pages into a web view, signed in. */
object WebViewContainerFactory {
    fun create(webView: WebView, pickMedia: PickMedia): WebViewContainer {
        val activity: ComponentActivity = webView.context.findFragmentActivity()
        val authHeaders = EntryPointAccessors.fromApplication(activity, WebViewContainer.AuthHeadersHolder::class.java)
        return WebViewContainer(webView, activity, pickMedia, authHeaders.authHeadersProvider, CookieManager.getInstance())
    }
}

/**
 * Binds the container to this view for as long as the view's lifecycle owner lives; pages that
 * leave [origins] open outside the app.
 */
fun AppWebView.attachContainer(webViewContainer: WebViewContainer, origins: Set<String>): AppWebViewContainer {
    val activity = context.findFragmentActivity()
    val owner = checkNotNull(findViewTreeLifecycleOwner()) { "The web view has no lifecycle owner" }
    val dependencies = EntryPointAccessors.fromActivity(activity, AppWebViewContainer.Dependencies::class.java)
    val container = AppWebViewContainer(
        activity, owner, webViewContainer, this, dependencies.openUrlAction, dependencies.enableImmersiveMode, origins
    )
    owner.lifecycle.addObserver(webViewContainer)
    owner.lifecycle.addObserver(container)
    return container
}
