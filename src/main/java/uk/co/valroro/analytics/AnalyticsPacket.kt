package uk.co.valroro.analytics

import com.google.gson.annotations.SerializedName

/** A batch of events as it is uploaded, with the app, device and member that they come from. */
class AnalyticsPacket(
    @SerializedName("app_id") val appId: String,
    @SerializedName("version_code") val versionCode: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("events") val events: List<AnalyticsEvent>
)
