/*
 * Drives an archive browser screen: it chooses which folder to open from configured inputs,
 * streams that folder's paginated items from the repository, and turns item clicks into one-shot
 * Action values for the screen. configure or openOfflineFolder sets the folder inputs and then
 * calls reload, whose single load posts the opened folder. observeItems separately subscribes to
 * the repository's page stream and decorates each page with download flags and, when allowed, an
 * extra downloaded-folder entry. Results, errors and item status reach the UI through LiveData
 * posted from background threads. Long-lived subscriptions share one CompositeDisposable, while
 * the folder load keeps its own handle so a reload can cancel it.
 */
package app.content

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.archive.ArchiveItem
import app.archive.ArchiveItemType
import archive.ArchiveRepository
import events.EventSubject
import app.archive.fileType
import app.archive.file
import app.archive.meta
import app.archive.name
import app.archive.premiumStatus
import app.archive.isBeingDownloaded
import app.archive.isDownloaded
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.sentry.Sentry
import resource.Resource
import tracking.MediaType
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbumTrack
import uk.co.valroro.domain.video.MediaItem
import uk.co.valroro.feature.archive.data.ArchiveItemDownloader

class ArchiveViewModel(
    private val application: Application,
    private val archiveRepository: ArchiveRepository,
    private val archiveItemDownloader: ArchiveItemDownloader,
    private val postTracker: MediaType
) : ViewModel() {

    val openedFolder: MutableLiveData<ArchiveItem> = MutableLiveData()
    val folderItems = MutableLiveData<Resource<ArchiveItem>>()
    val errors = MutableLiveData<Throwable>()
    val emptyEvents = MutableLiveData<Void>()
    val itemStatus = MutableLiveData<ArchiveItem>()
    /**
     * Click results go through an EventSubject but are exposed only as read-only LiveData, so
     * observers cannot post actions themselves.
     */
    private val actions = EventSubject<Action>()
    val actionStream: LiveData<Action> = actions

    private val disposables = CompositeDisposable()
    /**
     * Starts out disposed so the first reload can dispose it without a check; it holds only the
     * newest folder load.
     */
    private var loadDisposable: Disposable = Disposables.disposed()

    private var archiveTag: String? = null
    private var isOfflineFolder = false
    private var allowsSharing = false
    /**
     * -1 means no folder id; reload loads by id only when this is above -1.
     */
    private var folderId = -1L
    private var callerName: String? = null

    /**
     * Navigation requests the screen carries out; every one posted here is a result of
     * onItemClicked.
     */
    sealed class Action {
        object Locked : Action()

        data class OpenFolder(
            val archiveSectionTag: String?,
            val folderId: Long
        ) : Action()

        data class OpenDeepLink(
            val url: String,
            val sharable: Boolean
        ) : Action()

        data class OpenWebView(
            val url: String,
            val allowSharing: Boolean,
            val externalLinkInBrowser: Boolean
        ) : Action()

        data class OpenBrowser(val url: String) : Action()

        data class OpenMusicPlayer(
            val albumTrack: MusicAlbumTrack
        ) : Action()

        data class OpenMedia(
            val archiveItems: List<MediaItem>,
            val position: Int
        ) : Action()

        data class OpenArticle(
            val id: Long,
            val showCommentsBar: Boolean,
            val shareTitle: String,
            val fullUrl: String?
        ) : Action()

        data class OpenSpotify(
            val url: String
        ) : Action()

        data class OpenDocument(val archiveItem: ArchiveItem): Action()

    }

    /**
     * Each call adds three new subscriptions to disposables, so calling it again duplicates every
     * update until they are cleared.
     */
    fun observeItems() {
        archiveRepository.observePagination()
            .map { it.withDownloadState().withUpsell() }
            .subscribeBy(
                onError = { error ->
                    error.printStackTrace()
                    errors.postValue(error)
                },
                onNext = { folderItems.postValue(it) }
            )
            .addTo(disposables)

        // Each emission of the error stream becomes a null post on emptyEvents; the emitted value
        // itself is dropped.
        archiveRepository.observeErrors()
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { emptyEvents.postValue(null) }
            )
            .addTo(disposables)

        archiveItemDownloader.itemStatusObservable
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = itemStatus::postValue
            )
            .addTo(disposables)
    }

    /**
     * All inputs are stored before reloading because reload reads only these fields; callerName
     * appears only in the invalid-input report.
     */
    fun configure(
        folderId: Long,
        isOfflineFolder: Boolean,
        allowsSharing: Boolean,
        archiveTag: String?,
        callerName: String?
    ) {
        this.archiveTag = archiveTag
        this.folderId = folderId
        this.isOfflineFolder = isOfflineFolder
        this.allowsSharing = allowsSharing
        this.callerName = callerName

        reload()
    }

    /**
     * Disposes the previous load first, so a late result for an older folder cannot overwrite the
     * new one. Branches are tried in order: folderId=12 with tag "news" loads folder "12";
     * folderId=-1, online, tag "news" loads the tagged folder; folderId=-1 and offline posts the
     * downloads placeholder; folderId=-1, online, with a null or blank tag only reports to Sentry.
     */
    fun reload() {
        loadDisposable.dispose()
        // Copied to a local so the smart cast after isNullOrBlank applies, which a mutable
        // property would not allow.
        val archiveTag = this.archiveTag
        loadDisposable = when {
            folderId > -1L -> {
                loadFolder(folderId.toString())
            }
            !isOfflineFolder && !archiveTag.isNullOrBlank() -> {
                loadTaggedFolder(archiveTag)
            }
            isOfflineFolder -> {
                postPlaceholder()
            }
            else -> {
                Sentry.captureException(
                    IllegalStateException(
                        """
                Starting folders with invalid inputs: folderId=$folderId, archiveTag=$archiveTag isOfflineFolder=$isOfflineFolder
                Has been called from the $callerName.
                """.trimIndent()
                    )
                ) { it.setExtra("where", "ArchiveViewModel#load") }
                // An already disposed handle keeps loadDisposable non-null with nothing to cancel.
                Disposables.disposed()
            }
        }
    }

    /**
     * The placeholder is built and posted synchronously, so the returned handle has no work behind
     * it.
     */
    private fun postPlaceholder(): Disposable {
        openedFolder.postValue(ArchiveItem.createDownloadedFolder(application))

        return Disposables.disposed()
    }

    /**
     * Runs on the IO scheduler; on success it records a view for the folder id before posting it
     * as the opened folder.
     */
    private fun loadFolder(folderId: String): Disposable =
        archiveRepository.getFolder(folderId)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { error ->
                    errors.postValue(error)
                    Log.e("ArchiveViewModel", "getArchiveFolder(folderId=$folderId)", error)
                },
                onSuccess = { item ->
                    postTracker.trackView(item.id)
                    openedFolder.postValue(item)
                }
            )

    /**
     * Unlike loadFolder, this subscription joins the shared set, so reload does not cancel it.
     */
    fun refreshFolder(folderId: String) {
        archiveRepository.fetchFolder(folderId).addTo(disposables)
    }

    /**
     * Same flow as loadFolder, but the folder is resolved by tag.
     */
    private fun loadTaggedFolder(archiveTag: String): Disposable =
        archiveRepository.getTaggedFolder(archiveTag)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { error ->
                    errors.postValue(error)
                    Log.e("ArchiveViewModel", "getTaggedArchiveFolder(archiveTag=$archiveTag)", error)
                },
                onSuccess = { item ->
                    postTracker.trackView(item.id)
                    openedFolder.postValue(item)
                }
            )

    fun loadFolderContents(folderId: String) {
        archiveRepository.fetchFiles(folderId, null).addTo(disposables)
    }

    /**
     * Mutates the page's items in place with flags from the downloader, matched by id, and returns
     * the same Resource. Items without a download record keep their current flags. The downloader
     * is queried on every page emission.
     */
    private fun Resource<ArchiveItem>.withDownloadState(): Resource<ArchiveItem> {
        val downloadedItems = archiveItemDownloader.loadDownloadedItems(false)
            .associateBy { it.id }

        items.forEach { item ->
            if (downloadedItems.containsKey(item.id)) {
                // The !! holds because containsKey was checked on the same map just above.
                val metaInformation = downloadedItems[item.id]!!

                item.isDownloaded = metaInformation.isDownloaded
                item.isBeingDownloaded = metaInformation.isBeingDownloaded
            }
        }
        return this
    }

    /**
     * All three must hold: sharing allowed, at least one download, and a tag other than
     * "articles".
     */
    private fun isFolderBrowsable(): Boolean {
        return allowsSharing && hasDownloadedItems() && archiveTag != "articles"
    }


    /**
     * Only a Success page gets the extra entry, appended after the real items in a new list; other
     * states pass through unchanged.
     */
    private fun Resource<ArchiveItem>.withUpsell(): Resource<ArchiveItem> {
        if (this !is Resource.Success || !isFolderBrowsable()) return this

        val items = items.toMutableList()
        items.add(ArchiveItem.createDownloadedFolder(application))
        return Resource.Success(items)
    }

    /**
     * The sentinel check comes before the type check, so a locked item never opens, even when it
     * is a folder.
     */
    fun onItemClicked(
        folder: ArchiveItem,
        archiveItem: ArchiveItem,
        archiveItems: List<ArchiveItem>,
        archiveTag: String?
    ) {
        when {
            archiveItem.isSentinelItem() -> {
                actions.postValue(Action.Locked)
            }
            archiveItem.fileType == ArchiveItemType.FOLDER -> {
                openFolder(archiveItem, archiveTag)
            }
            else -> {
                openItem(folder, archiveItem, archiveItems)
            }
        }
    }

    private fun openFolder(archiveItem: ArchiveItem, archiveTag: String?) {
        // A folder without meta is ignored and no action is posted.
        val meta = archiveItem.meta ?: return
        // Folders with an Android link are fetched again and the link comes from the repository's
        // copy; on failure the clicked item's own meta is used instead.
        if (meta.androidLinkUrl != null) {
            archiveRepository.getFolder(archiveItem.id)
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { error ->
                        handleDeepLink(archiveItem)
                        Log.e("ArchiveViewModel", "showFolder()", error)
                    },
                    onSuccess = { item ->
                        handleDeepLink(item)
                    }
                )
                .addTo(disposables)
            return
        }

        // OpenFolder carries the caller's tag, not the one stored by configure.
        actions.postValue(Action.OpenFolder(archiveTag, archiveItem.id.toLong()))
    }

    private fun openItem(folder: ArchiveItem, archiveItem: ArchiveItem, list: List<ArchiveItem>) {
        when (archiveItem.fileType) {
            ArchiveItemType.AUDIO -> {
                // Built from the folder and a one-element list made from the clicked item, with
                // index 0.
                val track = MusicAlbumTrack(
                    folder.toMusicAlbum(),
                    listOf(archiveItem.toMusicAlbum()),
                    0
                )

                actions.postValue(Action.OpenMusicPlayer(track))
            }
            // When buildMediaPlaylist gives null, return leaves without posting anything.
            ArchiveItemType.VIDEO, ArchiveItemType.IMAGE -> actions.postValue(buildMediaPlaylist(list, archiveItem) ?: return)
            ArchiveItemType.ARTICLE -> {
                // Articles without a file are ignored; the comments bar is requested in every
                // case.
                val article = archiveItem.file ?: return
                actions.postValue(
                    Action.OpenArticle(
                        article.id,
                        true,
                        archiveItem.name,
                        article.displayUrl
                    )
                )
            }
            ArchiveItemType.DOCUMENT -> {
                actions.postValue(Action.OpenDocument(archiveItem))
            }
            else -> Unit
        }
    }

    private fun handleDeepLink(item: ArchiveItem) {
        val meta = item.meta ?: return
        val url = meta.androidLinkUrl ?: return

        // The prefix checks run in order: "/music/9" becomes an in-app deep link marked not
        // sharable, "spotify:album:x" opens Spotify, and any other URL opens in a web view when
        // linksAppearNative is true and in the browser otherwise.
        val isSpoty = url.startsWith("spotify:")

        actions.postValue(
            when {
                url.startsWith("/") -> Action.OpenDeepLink(
                    url,
                    false
                )
                isSpoty -> Action.OpenSpotify(url)
                else -> {
                    if (meta.linksAppearNative) {
                        // This branch requires linksAppearNative, so the third argument is true
                        // here.
                        Action.OpenWebView(url, meta.linksShareable, meta.linksAppearNative)
                    } else {
                        Action.OpenBrowser(url)
                    }
                }
            }
        )
    }

    /**
     * Returns null when the clicked item is not in the list. Non-streamable items are dropped, so
     * positions refer to the filtered playlist: with three items where the first is not
     * streamable, the playlist has two entries.
     */
    private fun buildMediaPlaylist(list: List<ArchiveItem>, item: ArchiveItem): Action.OpenMedia? {
        if (list.indexOf(item) < 0) return null
        val mediaItems = list
            .mapNotNull {
                if (it.premiumStatus.isStreamable()) MediaItem.from(it) else null
            }

        // The clicked item is matched by its file id, with 0 when it has no file; if no entry
        // matches, playback starts at index 0.
        val position = mediaItems.indexOfFirst { it.id == (item.file?.id ?: 0L) }.takeIf { it != -1 } ?: 0

        return Action.OpenMedia(archiveItems = mediaItems, position = position)
    }

    fun fetchNextPage(folderId: String) {
        archiveRepository.fetchNextPage(folderId).addTo(disposables)
    }

    fun downloadItem(archiveItem: ArchiveItem) {
        archiveItemDownloader.downloadArchiveItem(archiveItem)
    }

    fun removeDownload(archiveItem: ArchiveItem) {
        archiveItemDownloader.removeItem(archiveItem)
    }

    /**
     * Also disposes the folder load, which is held apart from disposables.
     */
    override fun onCleared() {
        disposables.clear()
        archiveItemDownloader.clear()
        loadDisposable.dispose()
    }

    /**
     * clear, unlike dispose, leaves the CompositeDisposable usable, so observeItems and later
     * fetches can add to it again.
     */
    fun clearDisposables() {
        disposables.clear()
    }

    fun fetchEmptyEvents() = emptyEvents

    fun fetchCurrentFolder() = openedFolder.value

    fun fetchFolder() = openedFolder

    fun fetchItemUpdates() = itemStatus

    /**
     * Returns the folder-items LiveData, not actionStream.
     */
    fun fetchActions() = folderItems

    fun fetchErrors() = errors

    /**
     * Replaces the shown items with the downloader's list as a Success, computed on the
     * computation scheduler; withDownloadState and withUpsell are not applied.
     */
    fun loadDownloaded() {
        Single.fromCallable { archiveItemDownloader.loadDownloadedItems(true) }
            .subscribeOn(Schedulers.computation())
            .subscribeBy(
                onError = { it.printStackTrace() },
                onSuccess = { folderItems.postValue(Resource.Success(it)) }
            )
            .addTo(disposables)
    }

    /** The folder open now; null until its load is done. */
    val currentFolder: ArchiveItem? get() = openedFolder.value

    /** Without a connection, the downloads stand in for the folder when there are some. */
    fun canShowOffline(): Boolean = hasDownloadedItems()

    /**
     * folderId must be reset before reload, or its id branch would win over the offline flag.
     */
    fun openOfflineFolder() {
        folderId = -1L
        isOfflineFolder = true
        reload()
    }

    /**
     * Runs on the caller's thread; an IllegalArgumentException from the downloader counts as
     * having no downloads.
     */
    fun hasDownloadedItems(): Boolean {
        return try {
            archiveItemDownloader.loadDownloadedItems(true).isNotEmpty()
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
