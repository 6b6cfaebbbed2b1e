package session

/**
 * An artist's live stream session on the control channels: its preparation for a stream of the
 * artist's group, its start, its finish, and its end.
 */
interface SessionListener {
    fun scheduleStreamPreparation(artistId: String?, streamId: String?)
    fun beginStreaming(artistId: String?)
    fun finishStreaming()
    fun endSession()
}
