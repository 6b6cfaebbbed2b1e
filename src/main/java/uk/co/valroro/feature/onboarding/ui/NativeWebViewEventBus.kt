package uk.co.valroro.feature.onboarding.ui

import android.net.Uri
import android.webkit.WebView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.gson.Gson
import com.google.gson.JsonParseException
import javax.inject.Inject

/**
 * The messages that a page of the server at [serverUrl] posts to the app in the web view through
 * the JavaScript object [JS_OBJECT_NAME] (`nativeApp.postMessage(JSON.stringify({url, payload}))`).
 */
class NativeWebViewEventBus(webView: WebView, private val gson: Gson, serverUrl: String) {

    private val mutableEvents = MutableLiveData<Event>()
    val events: LiveData<Event> = mutableEvents

    init {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, JS_OBJECT_NAME, setOf(Uri.parse(serverUrl).let { "${it.scheme}://${it.authority}" })) { _, message, _, _, _ ->
                message.data?.let(::parse)?.let { mutableEvents.value = Event(it) }
            }
        }
    }

    private fun parse(data: String): Message? =
        try {
            gson.fromJson(data, Message::class.java)
        } catch (e: JsonParseException) {
            null
        }

    class Event(val message: Message)

    class Message(val url: String? = null, private val payload: Payload? = null) {
        fun payload(): Payload = payload ?: Payload()
    }

    /** What the page hands over; the walkthrough's finish button names its deep link here. */
    class Payload(val finishButton: String? = null)

    class Factory @Inject constructor(private val gson: Gson, private val serverUrl: String) {
        fun create(webView: WebView) = NativeWebViewEventBus(webView, gson, serverUrl)
    }

    companion object {
        const val JS_OBJECT_NAME = "nativeApp"
    }
}
