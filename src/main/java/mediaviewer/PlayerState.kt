package mediaviewer

import androidx.media3.common.PlaybackException

/** Where a player stands: whether it should play (wants to, and has something to play), its playback state (Player.STATE_*), whether it plays, and its error. */
data class PlayerState(val playWhenReady: Boolean, val playbackState: Int, val isPlaying: Boolean, val error: PlaybackException?)
