package musictracks

import music.MusicRepository

/** The tracks of the community's music, read through the music repository. */
class MusicTrackRepository(private val musicRepository: MusicRepository)
