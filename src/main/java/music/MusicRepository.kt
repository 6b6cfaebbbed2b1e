package music

/** The community's music: its albums and tracks. */
interface MusicRepository
