/*
 * Wraps one WebView so a screen can drive it through its host's lifecycle. On ON_CREATE it
 * configures settings and clients, registers a back callback and starts listening for URLs; on
 * ON_DESTROY it undoes those steps. loadUrl pushes a URL into a BehaviorSubject. Each URL becomes
 * a chain that stores every auth header as a cookie and then loads the page with the same headers,
 * and a newer URL cancels an unfinished chain. Progress and custom views are published on events,
 * and page start, finish and errors on state. Added interceptors can take over URL loads.
 */
package uk.co.valroro.feature.webview

import io.reactivex.CompletableEmitter
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import webview.HideCustomViewEvent
import webview.ImageCallbacks
import webview.LoadState
import webview.PageFinishedEvent
import webview.PageStartedEvent
import webview.ProgressChangedEvent
import webview.ReceivedErrorEvent
import webview.ShowCustomViewEvent
import webview.ViewUtils
import webview.WebViewEvent

import java.util.concurrent.atomic.AtomicBoolean

import io.reactivex.Completable

import io.reactivex.subjects.BehaviorSubject

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy

import uk.co.valroro.feature.mediapicker.PickMedia

class WebViewContainer(
    val webView: WebView,
    private val activity: ComponentActivity,
    private val pickMedia: PickMedia,
    private val authHeadersProvider: ViewUtils,
    private val cookieManager: CookieManager
) : LifecycleEventObserver {

    /**
     * Fed by the chrome client with progress and fullscreen custom view changes; written through
     * value, so writes must happen on the main thread, where WebView callbacks run.
     */
    private val _events = MutableLiveData<WebViewEvent>()
    val events: LiveData<WebViewEvent> = _events
    /**
     * Fed by the view client with page start, finish and error states.
     */
    private val _state = MutableLiveData<LoadState>()
    val state: LiveData<LoadState> = _state

    /**
     * Replaced by every loadUrl call and cleared on ON_DESTROY; receives each load failure.
     */
    var errorHandler: ((Throwable) -> Unit)? = null

    /**
     * True until the first onPageFinished, which clears history once so the first page becomes the
     * bottom of the back stack.
     */
    private val firstLoad = AtomicBoolean(true)
    /**
     * Starts as an already disposed handle so ON_DESTROY can dispose it even if ON_CREATE never
     * subscribed.
     */
    private var loadSubscription: Disposable = Disposables.disposed()

    /**
     * Keeps the latest URL, so a URL passed to loadUrl before ON_CREATE is still replayed to the
     * subscription made in observeLoadUrl.
     */
    private val onLoadUrl = BehaviorSubject.create<String>()
    private val interceptors = mutableListOf<ImageCallbacks>()
    /**
     * Enabled on creation, then kept equal to canGoBack by doUpdateVisitedHistory.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                // the first page: back leaves the web view as it would without it
                isEnabled = false
                // Must come after the disable, or the dispatcher would hand the press to this same
                // callback again and loop.
                activity.onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Hilt entry point on the singleton component that exposes its ViewUtils binding.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AuthHeadersHolder {
        val authHeadersProvider: ViewUtils
    }

    fun setupWebView() {
        configureSettings()
        setViewClient()
        setChromeClient()
        // Static call, so it turns remote debugging off for every WebView in the process, not only
        // this one.
        WebView.setWebContentsDebuggingEnabled(false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureSettings() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            setupWebView()
            // Registered against source, so the dispatcher only uses it while that owner is at
            // least started.
            activity.onBackPressedDispatcher.addCallback(source, backCallback)
            observeLoadUrl()
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            backCallback.remove()
            // Also cancels any cookie chain still in flight.
            loadSubscription.dispose()
            errorHandler = null
        }
    }

    private fun observeLoadUrl() {
        // switchMapCompletable disposes the previous URL's chain when a new URL arrives, so only
        // the latest request reaches loadUrl. For example, if URL A and then URL B arrive before
        // A's cookies are set, only B loads. Per-URL failures are already completed away, so this
        // onError only sees failures of the stream itself.
        loadSubscription = onLoadUrl.switchMapCompletable { url -> loadWithCookies(url) }.subscribeBy(
            onError = {
                errorHandler?.invoke(it)
            }
        )
    }

    /**
     * doOnError reports the failure first; onErrorComplete then turns it into completion, so one
     * failed URL does not end the subscription and later URLs still load.
     */
    private fun loadWithCookies(url: String) = prepareLoad(url)
        .doOnError { logLoadError(url, it) }
        .onErrorComplete()

    private fun logLoadError(url: String, t: Throwable) {
        Log.e("WebViewContainerImpl", "Failed to load url=$url", t)
        errorHandler?.invoke(t)
    }

    fun addInterceptor(interceptor: ImageCallbacks) {
        interceptors.add(interceptor)
    }

    /**
     * Each call replaces the error handler before emitting, so a failure is reported to whoever
     * asked for the latest URL.
     */
    internal fun loadUrl(url: String, onError: (Throwable) -> Unit) {
        errorHandler = onError
        onLoadUrl.onNext(url)
    }

    /**
     * Headers are read once and used twice: first as cookies for the URL, then as request headers.
     * Example: {A=x, B=y} sets cookie "A=x" and then "B=y", one after the other, and then loads
     * the URL with both headers. An empty map gives an empty concat, which completes at once and
     * loads directly.
     */
    fun prepareLoad(url: String): Completable {
        val headers = authHeadersProvider.authHeaders()
        // use the auth headers as cookies so the webview shares them
        return Completable.concat(headers.map { (key, value) ->
            val cookieValue = "$key=$value"
            cookieSetRequest(cookieManager, url, cookieValue)
        }).doOnComplete { loadUrlWithHeaders(url, headers) }
    }

    fun loadUrlWithHeaders(url: String, authHeaders: Map<String, String>) = webView.loadUrl(url, authHeaders)

    /**
     * Defers setCookie until subscription, so nothing is written if the chain is cancelled before
     * its turn.
     */
    fun cookieSetRequest(
        cookieManager: CookieManager, url: String, cookieValue: String
    ) = Completable.create { setCookieAsync(cookieManager, url, cookieValue, it) }

    fun setCookieAsync(cookieManager: CookieManager, url: String, cookieValue: String, emitter: CompletableEmitter) =
        cookieManager.setCookie(url, cookieValue) { onCookieSet(emitter, it) }

    /**
     * The success flag is not read. The callback only signals that the set finished, so concat
     * moves on to the next cookie.
     */
    fun onCookieSet(emitter: CompletableEmitter, success: Boolean?) = emitter.onComplete()

    /**
     * Sets up the WebChromeClient, forwarding progress and custom view changes as events and
     * handing file chooser requests to the media picker.
     */
    private fun setChromeClient() {
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                _events.value = ProgressChangedEvent(view = view, newProgress = newProgress)
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // A null view sends no event.
                view?.run {
                    _events.value = ShowCustomViewEvent(view = view)
                }
            }

            override fun onHideCustomView() {
                _events.value = HideCustomViewEvent
            }

            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
            ): Boolean {
                // Stays false for other modes, such as MODE_SAVE, which tells the WebView the
                // request was not handled here.
                var result = false
                fileChooserParams.let { params ->
                    if (params.mode == FileChooserParams.MODE_OPEN) {
                        pickMedia.pickSingle(FileChooserSingle(filePathCallback))
                        result = true
                    } else if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        // Multiple selection goes through the permission-checking pick instead of
                        // pickSingle.
                        pickMedia.pickWithPermission(FileChooserMultiple(filePathCallback))
                        result = true
                    }
                }
                return result
            }
        }
    }

    /**
     * Sets up the WebViewClient for the container, reporting the page load state, keeping the
     * back callback in sync with the history and letting the interceptors handle url loads.
     */
    private fun setViewClient() {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                _state.value = PageStartedEvent(view = view, url = url, favicon = favicon)
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                // Enables the back callback only while there is history, so back on the first page
                // goes to the activity instead.
                backCallback.isEnabled = view.canGoBack()
            }

            /**
             * Provide the opportunity to intercept the load of an url in the webview. The first
             * interceptor that handles the url stops the webview from loading it.
             */
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // With no interceptors, any returns false and the WebView loads the URL itself.
                return interceptors.any { it.intercept(url) }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // After we loaded the first url the first time
                if (firstLoad.get()) {
                    // Clear history so back never goes back past the first loaded page
                    view.clearHistory()
                    // Mark this as no longer the first load so we don't enter this block again
                    firstLoad.set(false)
                }

                _state.value = PageFinishedEvent(view = view, url = url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // This overload is called for failed subresource requests too, not only the main
                // page.
                _state.value = ReceivedErrorEvent(view = view, request = request, error = error)
            }
        }
    }
}
