/*
 * Registers Gson adapters for the archive's stored items. DateTime is written as its toString text
 * and read back with DateTime.parse. Every PremiumStatus subtype is written as a JSON object whose
 * keys tell its kind. "plans" holds a comma-joined list of plan names, "product" holds a product
 * name, and an empty object stands for Free.
 */
package serialization

import app.archive.ArchiveItem
import app.billing.domain.AccountSource
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import org.joda.time.DateTime

/**
 * The archive's items as the app keeps them (the downloads, the folders' cache): their dates as
 * ISO text, and their premium status ([PremiumStatusAnnotation]) by its kind.
 */
fun GsonBuilder.registerArchiveTypes(): GsonBuilder = this
    .registerTypeAdapter(DateTime::class.java, JsonSerializer<DateTime> { src, _, _ -> JsonPrimitive(src.toString()) })
    .registerTypeAdapter(DateTime::class.java, JsonDeserializer { json, _, _ -> DateTime.parse(json.asString) })
    .registerTypeHierarchyAdapter(ArchiveItem.PremiumStatus::class.java, JsonSerializer<ArchiveItem.PremiumStatus> { src, _, _ ->
        JsonObject().apply {
            // Any subtype other than Subscription or InAppPurchase, such as Free, adds no property
            // and is written as {}.
            when (src) {
                is ArchiveItem.PremiumStatus.Subscription -> addProperty("plans", src.requiredPlans.joinToString(",") { it.name })
                is ArchiveItem.PremiumStatus.InAppPurchase -> addProperty("product", src.productName)
                else -> Unit
            }
        }
    })
    .registerTypeHierarchyAdapter(ArchiveItem.PremiumStatus::class.java, JsonDeserializer { json, _, _ ->
        val status = json.asJsonObject
        // "plans" is checked before "product", so an object with both keys is read back as a
        // Subscription.
        when {
            // Splits the joined text back into one AccountSource per name. For example, "a,b"
            // gives two plans.
            status.has("plans") -> ArchiveItem.PremiumStatus.Subscription(status["plans"].asString.split(",").map { AccountSource(it) })
            // An object with neither key falls through to Free, which is what the serializer's
            // empty object reads back as.
            status.has("product") -> ArchiveItem.PremiumStatus.InAppPurchase(status["product"].asString)
            else -> ArchiveItem.PremiumStatus.Free
        }
    })
