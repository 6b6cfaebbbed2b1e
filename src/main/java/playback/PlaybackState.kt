package playback

import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbumTrack

/** What the music player plays, whether it plays, and how far it is (ms). */
data class PlaybackState(val track: MusicAlbumTrack?, val isPlaying: Boolean, val positionMs: Long, val durationMs: Long)
