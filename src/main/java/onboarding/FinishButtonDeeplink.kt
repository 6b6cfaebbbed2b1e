/*
 * Carries an optional deeplink string from a web view message's finishButton JSON into an Intent
 * extra and back out again. Parse errors come back as a failed Result.
 */
package onboarding

import android.content.Intent
import com.google.gson.Gson
import com.google.gson.JsonElement
import uk.co.valroro.feature.onboarding.ui.NativeWebViewEventBus

@JvmInline
value class FinishButtonDeeplink(
    val value: String?,
) {
    fun createIntent(): Intent {
        return Intent().putExtra(INTENT_EXTRA_KEY_DEEPLINK, value)
    }

    companion object Parser {
        fun fromEvent(
            event: NativeWebViewEventBus.Message,
        ): Result<FinishButtonDeeplink> {
            // A missing finishButton gives success with a null deeplink, not a failure.
            return event.payload().finishButton?.let(Parser::fromString)
                ?: Result.success(FinishButtonDeeplink(null))
        }

        fun fromString(
            json: String,
        ): Result<FinishButtonDeeplink> {
            return runCatching {
                val jsonElement = Gson().fromJson(json, JsonElement::class.java)
                val jsonObject = jsonElement.asJsonObject
                val deeplinkJson = jsonObject[INTENT_EXTRA_KEY_DEEPLINK]

                // An explicit JSON null maps to null. A missing key leaves deeplinkJson null, so
                // this line throws and runCatching returns a failure.
                val deepLinkUrl = if (deeplinkJson.isJsonNull) null else deeplinkJson.asString
                FinishButtonDeeplink(deepLinkUrl)
            }
        }

        fun fromIntent(
            data: Intent,
        ): FinishButtonDeeplink = FinishButtonDeeplink(data.getStringExtra(INTENT_EXTRA_KEY_DEEPLINK))
    }
}

private const val INTENT_EXTRA_KEY_DEEPLINK = "finish_button_deeplink"
