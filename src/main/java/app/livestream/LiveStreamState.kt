/*
 * Models the player's state for a live stream: live, buffering, a typed error, starting or
 * finished. getStatusText maps each state to a user-facing string and returns null for Live.
 * transition folds a server state update (OFF, STANDBY or LIVE) into the next state. isRecoverable
 * sets buffering and stream or connectivity errors apart from other failures.
 */
package app.livestream

import android.content.Context
import uk.co.valroro.disciple.core.service.messaging.dto.LiveStreamStateDto
import uk.co.valroro.lippert.R

sealed class LiveStreamState {
    fun getStatusText(context: Context): CharSequence? {
        return when (this) {
            Buffering -> {
                context.getString(R.string.livestream_status_buffering)
            }
            is Error -> when (playerError) {
                PlayerError.StreamError -> context.getString(R.string.livestream_status_server_or_artist_issue_retrying)
                PlayerError.UserConnectivity -> context.getString(R.string.error_message_network_desc)
                PlayerError.Other -> context.getString(R.string.error_video_player_failed)
            }
            Finished -> context.getString(R.string.live_stream_finished)
            Starting -> context.getString(R.string.livestream_status_starting_soon)
            Live -> null
        }
    }

    // Next state after a stream state update
    fun transition(state: LiveStreamStateDto): LiveStreamState {
        return when (this) {
            // LIVE keeps the current state, so Buffering stays Buffering until some other update
            // changes it.
            Buffering, is Live -> when (state) {
                LiveStreamStateDto.OFF -> Finished
                LiveStreamStateDto.STANDBY -> Starting
                LiveStreamStateDto.LIVE -> this
            }
            is Error -> when (state) {
                LiveStreamStateDto.OFF -> this
                LiveStreamStateDto.STANDBY -> Starting
                LiveStreamStateDto.LIVE -> Live
            }
            is Finished -> when (state) {
                LiveStreamStateDto.OFF -> this
                LiveStreamStateDto.STANDBY -> Starting
                LiveStreamStateDto.LIVE -> Live
            }
            is Starting -> when (state) {
                LiveStreamStateDto.OFF -> Finished
                LiveStreamStateDto.STANDBY -> this
                LiveStreamStateDto.LIVE -> Live
            }
        }
    }

    /**
     * Example: Error(StreamError) and Error(UserConnectivity) are recoverable, while Error(Other),
     * Live, Starting and Finished are not.
     */
    fun isRecoverable() = this is Buffering || (this is Error && playerError != PlayerError.Other)

    object Live : LiveStreamState()
    object Buffering : LiveStreamState()
    /**
     * The only state that carries data, so two Error values are equal when their playerError
     * matches.
     */
    data class Error(val playerError: PlayerError) : LiveStreamState()
    object Starting : LiveStreamState()
    object Finished : LiveStreamState()
}
