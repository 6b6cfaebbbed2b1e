package webview

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

/** What the web view's page asks of the screen around it. */
sealed class WebViewEvent : app.webview.ArticleState

class ProgressChangedEvent(val view: WebView, val newProgress: Int) : WebViewEvent() {
    val progress: Int get() = newProgress
}

/** The page shows a view full screen, such as a playing video. */
class ShowCustomViewEvent(val view: View) : WebViewEvent()

object HideCustomViewEvent : WebViewEvent()

/** Where loading the page has got to. */
sealed class LoadState

class PageStartedEvent(val view: WebView, val url: String, val favicon: Bitmap?) : LoadState()

class PageFinishedEvent(val view: WebView, val url: String) : LoadState()

class ReceivedErrorEvent(val view: WebView, val request: WebResourceRequest, val error: WebResourceError) : LoadState()

/** Handles the loading of a url in place of the web view; true when it did. */
fun interface ImageCallbacks {
    fun intercept(url: String): Boolean
}

/** The headers that sign the member in to the server's pages. */
fun interface ViewUtils {
    fun authHeaders(): Map<String, String>
}
