package uk.co.valroro.disciple.core.deeplink

import android.content.Intent
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * Makes [DeepLinkArguments] from a push payload, a deep-link address, or an intent's app link.
 */
class DeepLinkArgumentsFactory @Inject constructor() {

    fun create(root: JsonObject) = DeepLinkArguments(root)

    fun create(deepLink: String) = DeepLinkArguments(JsonObject().apply { addProperty(KEY_LINK, deepLink) })

    /** The intent's link when it points at [linkHost]; otherwise arguments that lead nowhere. */
    fun findDeepLinkArguments(intent: Intent, linkHost: String): DeepLinkArguments {
        val data = intent.data
        return if (data != null && data.host == linkHost) create(data.toString()) else DeepLinkArguments(JsonObject())
    }

    companion object {
        const val KEY_LINK = "link"
    }
}
