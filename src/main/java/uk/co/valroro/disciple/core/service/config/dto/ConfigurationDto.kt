package uk.co.valroro.disciple.core.service.config.dto

import com.google.gson.annotations.SerializedName
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.service.messaging.dto.ChannelDto

/** The configuration that the backend serves (/api/v1/configuration). */
class ConfigurationDto(
    val enterpriseUrl: String? = null,
    val enterpriseVersion: String = "0",
    val minSupportedVersion: String = "0",
    val colors: Map<String, String>? = null,
    /** The realtime messaging keys and channels. */
    val pubnub: PubNubDto? = null,
    /** The high-definition address of each live stream, by its id. */
    val hdStreams: Map<String, String>? = null,
    /** What the live stream screen says while the stream is about to start. */
    @SerializedName("livestream_holding_message") val liveStreamHoldingMessage: String? = null,
    /** Where the app's analytics events are uploaded, and the app's id there. */
    @SerializedName("analytics_url") val analyticsUrl: String? = null,
    @SerializedName("application_id") val applicationId: String? = null,
    /** The app's menu. */
    val sections: List<SectionDto>? = null,
    /** The community's shop, which the merchandise section opens. */
    @SerializedName("store_url") val storeUrl: String? = null,
    @SerializedName("url_icons") val urlIcons: Map<String, String>? = null,
    /** The groups dashboard's background picture. */
    @SerializedName("groups_dashboard_image") val groupsDashboardImage: ImageFromApi? = null
) {
    fun getHdForId(streamId: String): String? = hdStreams?.get(streamId)

    class PubNubDto(val subscribeKey: String? = null, val channels: Map<String, String>? = null) {
        fun getChannelName(channel: ChannelDto): String? = channels?.get(channel.key)
    }
}
