/*
 * Holds a track load's latest state in a BehaviorSubject, so late subscribers see it at once.
 * Earlier data stays kept while reloading and after a failure.
 */
package requests

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import resource.Resource
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum

/** An album's tracks: loading, then loaded (or failed), as its updates tell. */
class MusicAlbumRequest(private val tracks: Single<List<MusicAlbum>>) {
    private val state = BehaviorSubject.create<Resource<MusicAlbum>>()

    fun start(): Disposable {
        state.onNext(Resource.Loading(state.value?.data.orEmpty()))
        // Disposing the returned handle stops the load and leaves the state at Loading.
        return tracks.subscribe({ state.onNext(Resource.Success(it)) }, { state.onNext(Resource.Error(state.value?.data.orEmpty(), it)) })
    }

    fun updates(): Observable<Resource<MusicAlbum>> = state
}
