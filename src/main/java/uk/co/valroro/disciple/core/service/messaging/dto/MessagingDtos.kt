package uk.co.valroro.disciple.core.service.messaging.dto

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import javax.inject.Inject

/** The messaging channels that the app listens on; the configuration names each one's channel. */
enum class ChannelDto(val key: String) {
    LIVESTREAM("livestream"),
    CONTROL("control"),
    CONTROL_V2("control_v2"),
    PRESENCE("presence")
}

/** What a message on the control channel says happened to a live stream. */
enum class ControlChannelActionDto {
    @SerializedName("preparing_stream") PREPARING_STREAM,
    @SerializedName("restarted_stream") RESTARTED_STREAM,
    @SerializedName("begin_stream") BEGIN_STREAM,
    @SerializedName("streaming") STREAMING,
    @SerializedName("finished_stream") FINISHED_STREAM,
    @SerializedName("end_stream") END_STREAM
}

/** A message on the control channel. */
class ControlChannelDto(
    @SerializedName("action") val action: ControlChannelActionDto? = null,
    @SerializedName("stream_id") val streamId: String? = null,
    @SerializedName("group_id") val groupId: String? = null,
    /** A message of the stream's own chat, which changes no state. */
    @SerializedName("is_live_stream_message") val isLiveStreamMessage: Boolean = false
) {
    /** The artist's announcements of a stream in their group. */
    companion object {
        fun preparingStream(groupId: String?, streamId: String?) = ControlChannelDto(ControlChannelActionDto.PREPARING_STREAM, streamId, groupId)
        fun beginStream(streamId: String?, groupId: String?) = ControlChannelDto(ControlChannelActionDto.BEGIN_STREAM, streamId, groupId)
        fun streamingStream(streamId: String?, groupId: String?) = ControlChannelDto(ControlChannelActionDto.STREAMING, streamId, groupId)
        fun finishedStream(streamId: String?, groupId: String?) = ControlChannelDto(ControlChannelActionDto.FINISHED_STREAM, streamId, groupId)
        fun endStream(streamId: String?, groupId: String?) = ControlChannelDto(ControlChannelActionDto.END_STREAM, streamId, groupId)
    }
}

/** A live stream's state as the control channel tells it. */
enum class LiveStreamStateDto { OFF, STANDBY, LIVE }

/** Reads a control channel message; one that is not a control message gives null. */
class LiveStreamMessageParser @Inject constructor(private val gson: Gson) {
    fun parse(message: String): ControlChannelDto? =
        try {
            gson.fromJson(message, ControlChannelDto::class.java)
        } catch (e: JsonParseException) {
            null
        }
}
