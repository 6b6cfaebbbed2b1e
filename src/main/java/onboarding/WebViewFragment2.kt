/*
 * Shows the onboarding walkthrough page in a web view, loaded from the injected server URL, with a
 * media picker wired into the container. Messages from the page arrive through a
 * NativeWebViewEventBus tied to the view lifecycle. A finish message ends the activity with
 * RESULT_OK and, when one can be parsed, a deep-link intent.
 */
package onboarding

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.permission.MediaCaptureFactory
import uk.co.valroro.feature.mediapicker.PickMedia
import uk.co.valroro.feature.onboarding.ui.NativeWebViewEventBus
import uk.co.valroro.feature.webview.AppWebView
import webview.WebViewContainerFactory
import webview.attachContainer

abstract class WebViewFragment2 : Fragment(R.layout.fragment_walkthrough_web_view) {

    @Inject internal lateinit var nativeWebViewEventBusFactory: NativeWebViewEventBus.Factory

    @Inject lateinit var serverUrl: String

    /**
     * Created in the property initializer, during construction, so it exists before any lifecycle
     * callback runs.
     */
    private val pickMedia: PickMedia = MediaCaptureFactory.createPickMedia(this)

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val webViewContainer: AppWebView = view.findViewById(R.id.webViewContainer)
        val webView: WebView = webViewContainer.webView
        val webViewContainerUi =
                WebViewContainerFactory.create(webView, pickMedia)
        val webViewContainerView = webViewContainer.attachContainer(webViewContainerUi, emptySet())

        // Plain string concatenation: a serverUrl ending in "/" yields a double slash before
        // "webview".
        webViewContainerView.loadUrl("${serverUrl}/webview/walkthrough")

        // Observing with viewLifecycleOwner stops delivery when the view is destroyed, even if the
        // fragment itself lives on.
        nativeWebViewEventBusFactory.create(webView).events.observe(viewLifecycleOwner) {
            onWebMessage(it)
        }
    }

    /**
     * With a null deeplink the result is still RESULT_OK, just with no intent attached.
     */
    private fun finishWithResult(deeplink: FinishButtonDeeplink?) {
        requireActivity().setResult(
            Activity.RESULT_OK,
            deeplink?.createIntent()
        )
        requireActivity().finish()
    }

    /**
     * A message with a null url never counts as a finish event.
     */
    private fun NativeWebViewEventBus.Event.isFinishEvent() =
        message.url?.contains("webview-walkthrough-finish") == true

    /**
     * Messages that are not finish events are ignored. A deep link that fails to parse is logged,
     * and the activity still finishes without an intent.
     */
    private fun onWebMessage(event: NativeWebViewEventBus.Event) {
        if (event.isFinishEvent()) {
            FinishButtonDeeplink.fromEvent(event.message)
                .onSuccess { finishWithResult(it) }
                .onFailure { e ->
                    Log.w("WebMessageListener", "Failed to parse deep link", e)
                    finishWithResult(null)
                }
        }
    }

    // Concrete fragment built on the generated base class.
    @AndroidEntryPoint(WebViewFragment2::class)
    class Impl : Hilt_WebViewFragment2_Impl()
}
