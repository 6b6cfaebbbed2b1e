/*
 * Gson model of a subscription plan read from a JSON payload; every field is nullable with a null
 * default, so consumers must handle absent values.
 */
package app.billing

import com.google.gson.annotations.SerializedName

data class SubscriptionPlanDto(
        @SerializedName("android_subscriptions") val androidSubscriptions: List<AndroidSubscription>? = null,
        @SerializedName("cta") val cta: String? = null,
        @SerializedName("description") val description: String? = null,
        @SerializedName("icon_url") val iconUrl: IconUrl? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("title") val title: String? = null
) {

    /**
     * Takes both snake_case and camelCase key spellings into separate fields, and
     * SubscriptionPlanMapper reads only the snake_case pair.
     */
    data class AndroidSubscription(
            @SerializedName("package_name") val packageName: String? = null,
            @SerializedName("subscription_id") val subscriptionId: String? = null,
            @SerializedName("subscriptionId") val subscriptionIdAlt: String? = null,
            @SerializedName("packageName") val packageNameAlt: String? = null
    )

    /**
     * Nested object that holds the icon's original URL.
     */
    data class IconUrl(
            @SerializedName("original") val original: String? = null
    )
}
