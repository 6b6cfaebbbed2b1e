package uk.co.valroro.disciple.core.deeplink

import android.content.Intent
import android.os.Bundle
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * Makes [DeepLinkArguments] from a push payload, a deep-link address, or an intent's app link.
 */
class DeepLinkArgumentsFactory @Inject constructor() {

    fun create(root: JsonObject) = DeepLinkArguments(root)

    fun create(deepLink: String) = DeepLinkArguments(JsonObject().apply { addProperty(KEY_LINK, deepLink) })

    /** A push message's text with the link that it leads to. */
    fun create(message: String, deepLink: String) = DeepLinkArguments(JsonObject().apply {
        addProperty("message", message)
        addProperty(KEY_LINK, deepLink)
    })

    /** A link that a button leads to; a web address opens in the app's web view when [inAppWebView]. */
    fun create(deepLink: String?, inAppWebView: Boolean) = DeepLinkArguments(JsonObject().apply {
        addProperty(KEY_LINK, deepLink)
        addProperty(KEY_IN_APP_WEB_VIEW, inAppWebView)
    })

    /** A push message's data: each of its text values under its key. */
    fun fromPushNotification(bundle: Bundle) = DeepLinkArguments(JsonObject().apply {
        bundle.keySet().forEach { key -> bundle.getString(key)?.let { addProperty(key, it) } }
    })

    /** The intent's link when it points at [linkHost]; otherwise arguments that lead nowhere. */
    fun findDeepLinkArguments(intent: Intent, linkHost: String): DeepLinkArguments {
        val data = intent.data
        return if (data != null && data.host == linkHost) create(data.toString()) else DeepLinkArguments(JsonObject())
    }

    companion object {
        const val KEY_LINK = "link"
        const val KEY_IN_APP_WEB_VIEW = "in_app_web_view"
    }
}
