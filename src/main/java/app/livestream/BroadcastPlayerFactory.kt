package app.livestream

import android.app.Application
import com.bambuser.broadcaster.BroadcastPlayer
import javax.inject.Inject

/** Makes the player of a live stream's address; the stream's id names it in the logs. */
class BroadcastPlayerFactory @Inject constructor(private val application: Application) {
    fun create(url: String, streamId: String, observer: BroadcastPlayer.Observer): BroadcastPlayer {
        timber.log.Timber.d("Playing live stream $streamId")
        return BroadcastPlayer(application, url, observer)
    }
}
