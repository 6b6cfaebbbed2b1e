/*
 * Stores deep-link arguments in an Intent's "PN" extra as JSON. attachArguments writes them with
 * Gson, parseArguments reads them back through the injected factory, and consumeArguments reads
 * them and then removes them.
 */
package app.gcm

import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import javax.inject.Inject
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory

class PushDeepLink @Inject constructor(private val deepLinkArgumentsFactory: DeepLinkArgumentsFactory) {

    fun parseArguments(intent: Intent): DeepLinkArguments? {
        val jsonString = intent.getStringExtra("PN") ?: return null

        return try {
            // Only a JSON object reaches the factory. An array, primitive or JSON null yields
            // null, and malformed text is logged and yields null.
            when (val jsonElement = JsonParser.parseString(jsonString)) {
                is JsonObject -> deepLinkArgumentsFactory.create(jsonElement)
                else -> null
            }
        } catch (e: JsonParseException) {
            Log.e("PushNotificationDeepLink", "Failed to parse deep link $jsonString", e)
            null
        }
    }

    fun attachArguments(intent: Intent, deepLinkArguments: DeepLinkArguments?) = intent.apply {
        if (deepLinkArguments != null) {
            putExtra("PN", Gson().toJson(deepLinkArguments.root))
        }
    }

    fun consumeArguments(intent: Intent): DeepLinkArguments? {
        val dl = parseArguments(intent)
        // The extra is removed only after a successful parse, so an unparsable extra stays on the
        // intent.
        if (dl != null) {
            intent.removeExtra("PN")
        }
        return dl
    }

    companion object
}
