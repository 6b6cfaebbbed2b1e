/*
 * A single shared subject carries Update events to each listener that subscribes through Updates,
 * which hands back a DownloadHandle around the subscription.
 */
package downloads

import io.reactivex.rxjava3.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton
import subscriptions.DownloadHandle
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum

/** Tells the music lists when a track's download has finished. */
@Singleton
class DownloadProgressMonitor @Inject constructor() {
    class Update(val item: MusicAlbum)

    /**
     * A PublishSubject replays nothing, so a listener gets only the updates sent after it
     * subscribes.
     */
    private val finished = PublishSubject.create<Update>()

    fun updates(): Updates = Updates()

    inner class Updates {
        fun subscribe(listener: (Update) -> Unit) = DownloadHandle(finished.subscribe(listener))
    }
}
