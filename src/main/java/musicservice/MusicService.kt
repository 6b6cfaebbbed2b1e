package musicservice

/** The backend's community's albums and tracks. Nothing in the build calls it yet. */
interface MusicService
