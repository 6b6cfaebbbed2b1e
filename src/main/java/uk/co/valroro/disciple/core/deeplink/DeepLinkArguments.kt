package uk.co.valroro.disciple.core.deeplink

import com.google.gson.JsonObject

/**
 * Where a deep link leads, as the JSON object that a push notification or an app link carries.
 */
class DeepLinkArguments(val root: JsonObject) {
    val message: String? get() = root.get("message")?.takeUnless { it.isJsonNull }?.asString

    val link: String? get() = root.get(DeepLinkArgumentsFactory.KEY_LINK)?.takeUnless { it.isJsonNull }?.asString

    val type: DeepLinkRequestType get() = DeepLinkRequestType.from(link)

    /** What the link's path names after its type ("/messages/12" names 12). */
    val params: Params? get() = link?.let { if ("://" in it) "/" + it.substringAfter("://").substringAfter('/', "") else it }?.split('/')?.getOrNull(2)?.let { Params(it.toLongOrNull()) }

    class Params(val id: Long?)

    val inAppWebView: Boolean get() = root.get(DeepLinkArgumentsFactory.KEY_IN_APP_WEB_VIEW)?.takeUnless { it.isJsonNull }?.asBoolean == true
}
