/*
 * Passes stream start, join and end calls straight to the LiveStreamManager, and drives a
 * ViewerCounterMonitor that shares that same manager. streamId must be set before
 * startViewCounterMonitor is called.
 */
package app.livestream

import androidx.lifecycle.ViewModel
import app.livestream2.LiveStreamManager
import logging.AppLogger
import app.viewers.ViewerCounterMonitor

class ArtistBroadcastViewModel(private val repository: LiveStreamManager): ViewModel() {
    /**
     * Built on first access, so the monitor is created only when a start, stop or update call
     * first reaches it.
     */
    val viewerCounterMonitor: ViewerCounterMonitor by lazy {ViewerCounterMonitor(repository)}

    var streamId: Long? = null

    fun startViewCounterMonitor(){

        // With a null streamId nothing is started; the call only logs.
        streamId?.let {
            AppLogger.log(TAG, streamId?.toString() ?: " start view counter monitor")

            viewerCounterMonitor.start(streamId ?: 0L)
        } ?: AppLogger.log(TAG," unable to start view counter monitor, stream id == null")
    }
    fun stopViewCounterMonitor(){
        viewerCounterMonitor.stop()
        AppLogger.log(TAG,"viewer counter monitor stopped")
    }
    fun updateViewerCount(viewerCount: Long) {
        viewerCounterMonitor.update(viewerCount)
    }
    fun startStream() {
        repository.subscribeLivestreamChannel()
    }

    fun joinStream() {
        repository.unsubscribeLivestreamChannel()
    }

    fun endStream() {
        repository.publishOff()
    }

    companion object{
        private const val TAG = "ArtistBroadcastActivityVM"
    }
}
