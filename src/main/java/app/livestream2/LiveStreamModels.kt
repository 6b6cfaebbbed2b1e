package app.livestream2

import com.google.gson.annotations.SerializedName
import uk.co.valroro.disciple.core.service.messaging.dto.LiveStreamStateDto

/** The state of the community's live stream, as its control channel last told it. */
data class LiveStreamState(
    val state: LiveStreamStateDto,
    val groupId: String?,
    val streamId: String?,
    val hdUrl: String?
) {
    val dto: LiveStreamStateDto get() = state
}

/** The status that a broadcaster sets on its stream. */
@Suppress("EnumEntryName")
enum class LiveStreamStatus { live, standby }

/** Where a stream plays, in standard and high definition. */
data class LiveStreamRequest(val url: String, val hdUrl: String, val streamId: String)

/** A stream made for a broadcast: its id and where the broadcaster publishes to. */
/** A new stream: its id, and the broadcaster application id that it is sent with. */
data class StreamInfo(val stream_id: Long, val application_id: String)

class CreateStreamRequest(@SerializedName("group_id") val groupId: String?)

class ViewersCountDto(@SerializedName("viewers") val viewers: Long)

/** The backend's plain acknowledgement. */
class ApiResponse(@SerializedName("success") val success: Boolean? = null)
