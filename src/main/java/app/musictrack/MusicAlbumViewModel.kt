/*
 * Loads one album for a screen. It starts a repository request whose Resource updates go to
 * albumResult, and it publishes the album itself through album, either from the details passed in
 * or, when none are given, from a repository fetch. Calling loadAlbum again disposes the previous
 * update subscription and fetch before starting new ones, and onCleared releases the rest.
 */
package app.musictrack

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import music.MusicRepository
import requests.MusicAlbumRequest
import resource.Resource
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.kotlin.subscribeBy
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum

class MusicAlbumViewModel(private val musicRepository: MusicRepository) : ViewModel() {

    private var albumId: Long? = null
    private var albumRequest: MusicAlbumRequest? = null
    /**
     * Kept outside disposables, so it is disposed by hand on reload and in onCleared.
     */
    private var albumDisposable: Disposable? = null
    private var albumFetchDisposable: Disposable? = null
    private val disposables = CompositeDisposable()

    var album = MutableLiveData<MusicAlbum>()
        private set
    val albumResult = MutableLiveData<Resource<MusicAlbum>>()

    fun loadAlbum(albumId: Long, details: MusicAlbum?) {
        this.albumId = albumId
        val albumRequest = musicRepository.getAlbumRequest(albumId.toString())
        albumRequest.start().addTo(disposables)
        this.albumRequest = albumRequest
        albumDisposable?.dispose()
        this.albumDisposable = albumRequest.updates()?.subscribe({ onAlbumResult(it) }, { onLoadError(it) })
        // Set synchronously, so a null here clears the previous album until the fetch below posts
        // its result.
        album.value = details
        // CompositeDisposable.remove also disposes, so an earlier fetch cannot post a stale album
        // after this call.
        albumFetchDisposable?.let { disposables.remove(it) }
        albumFetchDisposable = null
        if (details == null) {
            val source = musicRepository.getAlbum(albumId)
            // onComplete keeps its default (mask 2)
            val bounds = source.subscribeBy(
                { e: Throwable -> e.printStackTrace() },
                onNext = { loaded: MusicAlbum -> this.album.postValue(loaded) }
            )
            bounds.addTo(this.disposables)
            albumFetchDisposable = bounds
        }
    }

    private fun onAlbumResult(albumResult: Resource<MusicAlbum>) {
        this.albumResult.postValue(albumResult)
    }

    private fun onLoadError(e: Throwable) {
        e.printStackTrace()
    }

    override fun onCleared() {
        disposables.clear()
        albumDisposable?.dispose()
    }
}
