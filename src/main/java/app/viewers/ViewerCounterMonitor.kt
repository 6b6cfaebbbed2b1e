package app.viewers

import app.livestream2.LiveStreamManager
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

/**
 * Tells the backend how many watch a stream: each new count while started, once it differs from
 * the last one sent.
 */
class ViewerCounterMonitor(private val repository: LiveStreamManager) {
    private var streamId: Long? = null
    private var sent: Long? = null
    private var call: Disposable = Disposables.disposed()

    fun start(streamId: Long) {
        this.streamId = streamId
        sent = null
    }

    fun stop() {
        streamId = null
        call.dispose()
    }

    fun update(viewers: Long) {
        val id = streamId ?: return
        if (viewers == sent) return
        sent = viewers
        call.dispose()
        call = repository.postViewersCount(id, viewers).subscribeOn(Schedulers.io()).subscribe({}, {})
    }
}
