package app.webview

import uk.co.valroro.feature.webview.AppWebView
import uk.co.valroro.feature.webview.WebViewContainer
import webview.attachContainer

/** What an article's page tells its screen: the web view's events, and the page's own states. */
interface ArticleState

/** The page at rest: its comments' bar hidden. The container sends the web view's events only. */
object IdleState : ArticleState

/** The page failed: its comments' bar shown, so the article can still be commented on. */
class ErrorState(val error: Throwable? = null) : ArticleState

/** An article's web view bound to its container, as the other web screens bind theirs. */
object WebViewContainers {
    fun create(appWebView: AppWebView, webViewContainer: WebViewContainer, origins: Set<String>) = appWebView.attachContainer(webViewContainer, origins)
}
