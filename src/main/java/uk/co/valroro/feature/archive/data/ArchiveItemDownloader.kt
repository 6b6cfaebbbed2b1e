/*
 * Downloads archive items for the current account. Audio and document files are saved to
 * app-specific external storage, and image files go into Glide's disk cache. Each item's download
 * state is kept as a JSON list in account-specific shared preferences. downloadArchiveItem picks a
 * pipeline by file type, and each pipeline sets the item's isBeingDownloaded/isDownloaded flags
 * and persists them through downloadItemToShared. It then emits the item on itemStatusObservable
 * on both success and failure. Every subscription is held in one CompositeDisposable, so clear()
 * cancels all outstanding work.
 */
package uk.co.valroro.feature.archive.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import app.account.AccountRepository
import app.archive.ArchiveItem
import app.archive.fileType
import app.archive.fileUrl
import app.archive.isBeingDownloaded
import app.archive.isDownloadable
import app.archive.isDownloaded
import app.archive.itemIdValue
import app.archive.name
import app.archive.redirectedUrl
import app.archive.ArchiveItemType
import app.network.DeviceHelper.NetworkChecker
import app.network.RedirectHeadRequest

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import okhttp3.ResponseBody

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

class ArchiveItemDownloader(
    private val application: Application,
    private val accountRepository: AccountRepository,
    private val redirectHeadRequest: RedirectHeadRequest,
    private val gsonBuilder: GsonBuilder,
    retrofit: Retrofit
) {

    /**
     * Built once and used both to write and to read the stored list, so serialisation and parsing
     * share the same configuration.
     */
    private val gson: Gson = gsonBuilder.create()

    private val compositeDisposable = CompositeDisposable()

    /**
     * A PublishSubject has no replay, so a subscriber only sees statuses emitted after it
     * subscribes.
     */
    private val _itemStatusObservable: PublishSubject<ArchiveItem> = PublishSubject.create()
    val itemStatusObservable = _itemStatusObservable.share()

    private val archiveService = retrofit.create(Api::class.java)

    interface Api {
        @Streaming
        @GET
        fun downloadFile(@Url url: String?): Single<ResponseBody>
    }

    /**
     * Runs the audio pipeline on the io scheduler: mark in progress, request fileUrl, cache
     * images, write the body to TrackDownloads4 under itemIdValue, then mark downloaded.
     */
    private fun downloadAudioFile(archiveItem: ArchiveItem) {
        val downloadObservable = Single.just(archiveItem)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {
                // Flags are persisted before the request starts, so the stored list already shows
                // the item as in progress.
                archiveItem.isBeingDownloaded = true
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)
                archiveItem
            }
            .flatMap { archiveService.downloadFile(it.fileUrl) }
            .map {
                // The Glide fetches block this io thread, and their result is ignored, so a failed
                // image does not fail the download.
                downloadImages(archiveItem)
                val destinationFile = resolveDestinationFile(application.getExternalFilesDir("TrackDownloads4"),
                    archiveItem.itemIdValue)
                // A failed write is turned into an exception so that the onErrorReturn below
                // records the failure.
                if (!writeResponseBodyToDisk(destinationFile, it)) {
                    throw IOException("Could not write ${destinationFile.name}")
                }
                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = true
                downloadItemToShared(archiveItem)
                archiveItem
            }
            .onErrorReturn {
                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)
                archiveItem
            }

        val disposable = downloadObservable.subscribe(_itemStatusObservable::onNext, { Log.e(TAG, "downloadAudioFile()", it) })
        compositeDisposable.add(disposable)
    }

    /**
     * Gathers the baseUrl of every version of every image from collectImages and loads each one
     * into Glide's disk cache with DiskCacheStrategy.ALL.
     */
    private fun downloadImages(item: ArchiveItem): Boolean {
        val images = mutableListOf<String>()

        item.collectImages()
            .forEach {
                images.addAll(it.versions.versions.values.map { v -> v.baseUrl })
            }

        // Every image is fetched; the result reflects only the last one (true when there are none)
        var lastLoadFailed = true
        for (url in images) {
            val future = Glide.with(application)
                .asFile()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .submit()
            // get() blocks until Glide finishes, so this method must run off the main thread; all
            // callers here run it on the io scheduler.
            lastLoadFailed = future.get() == null
        }
        return lastLoadFailed
    }

    /**
     * Handles items with no downloadable audio or document file by only caching their images. The
     * same flag sequence and error mapping used by the file pipelines applies here.
     */
    private fun downloadImagesFile(archiveItem: ArchiveItem) {
        val downloadObservable = Observable.just(archiveItem)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {
                archiveItem.isBeingDownloaded = true
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)

                downloadImages(it)

                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = true
                downloadItemToShared(archiveItem)
                archiveItem
            }
            .onErrorReturn {
                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)
                archiveItem
            }

        val disposable = downloadObservable.subscribe(_itemStatusObservable::onNext, { Log.e(TAG, "downloadImagesFile()", it) })
        compositeDisposable.add(disposable)
    }

    /**
     * Items that are not downloadable are never persisted. For the rest, the stored entry with the
     * same id is replaced, or the item is appended if no such entry exists.
     */
    private fun downloadItemToShared(archiveItem: ArchiveItem) {
        if (!archiveItem.isDownloadable) {
            return
        }

        // Schedulers.single() uses one thread, so updates queued by the pipelines are applied one
        // at a time in order, and each one reads the list left by the previous update.
        val disposable = Completable
            .fromAction {
                val itemsSaved = loadDownloadedItems(false)
                val objectToUpdate = itemsSaved.find { it.id == archiveItem.id }
                // Example: stored ids [1, 2] with item 2 gives [1, item 2 with its new flags],
                // while item 3 gives [1, 2, 3].
                val listToUpdate = if (objectToUpdate != null) {
                    itemsSaved
                        .map {
                            if (it.id == archiveItem.id) {
                                archiveItem
                            } else {
                                it
                            }
                        }
                } else {
                    itemsSaved.toMutableList().also { it.add(archiveItem) }
                }

                val jsonString = gson.toJson(listToUpdate)
                getSharedPreferences()
                    .edit()
                    .putString(KEY_DOWNLOADED, jsonString)
                    .commit()
            }
            .subscribeOn(Schedulers.single())
            .subscribe({ }, { Log.e(TAG, "downloadItemToShared()", it) })

        compositeDisposable.add(disposable)
    }

    /**
     * Runs the document pipeline, which resolves the redirect before downloading and saves the
     * file as "<name>.pdf" in DocumentDownloads4.
     */
    private fun downloadPdfFile(archiveItem: ArchiveItem) {
        val downloadObservable = Single.just(archiveItem)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {
                archiveItem.isBeingDownloaded = true
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)
                it
            }
            .map {
                val uri = URI.create(archiveItem.fileUrl)
                // A HEAD request resolves the final URL. That URL is stored on the item as
                // redirectedUrl, and the download uses it instead of fileUrl.
                val redirectUrl = redirectHeadRequest.resolveRedirect(uri).toString()
                archiveItem.redirectedUrl = redirectUrl
                redirectUrl
            }
            .flatMap { archiveService.downloadFile(it) }
            .map {
                downloadImages(archiveItem)
                val destinationFile = resolveDestinationFile(application.getExternalFilesDir("DocumentDownloads4"),
                    "${archiveItem.name}.pdf")
                if (!writeResponseBodyToDisk(destinationFile, it)) {
                    throw IOException("Could not write ${destinationFile.name}")
                }
                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = true
                downloadItemToShared(archiveItem)
                archiveItem
            }
            .onErrorReturn {
                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)
                archiveItem
            }
        val disposable = downloadObservable.subscribe(_itemStatusObservable::onNext, { Log.e(TAG, "downloadPdfFile()", it) })
        compositeDisposable.add(disposable)
    }

    /**
     * Each account has its own preferences file, named from the package name, "archive_shared" and
     * the account id. With no current account this throws, which the Rx callers pass to their
     * error handlers.
     */
    private fun getSharedPreferences(): SharedPreferences {
        val accountId = accountRepository.getCurrentAccount()?.id
            ?: throw IllegalArgumentException("Trying to access the user session data, but there is no active session")

        return application.getSharedPreferences(application.packageName + "archive_shared" + accountId,
            Context.MODE_PRIVATE)
    }

    /**
     * Rejects names that canonicalise outside baseDir. For example, "../x.pdf" resolves to the
     * parent folder, fails the prefix check and throws, and the pipeline then maps that failure to
     * a not-downloaded state.
     */
    private fun resolveDestinationFile(baseDir: File?, fileName: String): File {
        val file = File(baseDir, fileName)
        val basePath = (baseDir ?: File("")).canonicalPath
        if (!file.canonicalPath.startsWith(basePath + File.separator)) {
            throw IllegalArgumentException("Destination file is outside the download folder")
        }
        return file
    }

    /**
     * Copies the body in 4096-byte chunks and returns false instead of throwing on any exception.
     * The finally block closes both streams on either path.
     */
    private fun writeResponseBodyToDisk(destinationFile: File, body: ResponseBody): Boolean {
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            val fileReader = ByteArray(4096)

            val fileSize = body.contentLength()
            var fileSizeDownloaded = 0
            var progress = 0

            inputStream = body.byteStream()
            outputStream = FileOutputStream(destinationFile)

            while (true) {
                val read = inputStream.read(fileReader)

                if (read == -1) {
                    break
                }

                outputStream.write(fileReader, 0, read)
                fileSizeDownloaded += read
                // Example: 2048 of 8192 bytes read gives 2048 / 8192 × 100 = 25.
                val currentProgress = fileSizeDownloaded.toFloat().div(fileSize).times(100).toInt()
                if (currentProgress > progress) {
                    progress = currentProgress
                }
            }

            outputStream.flush()
            return true
        } catch (e: Exception) {
            return false
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
    }

    /**
     * When there is no network, or the item is already downloaded or in progress, the item is
     * emitted unchanged and no work starts.
     */
    fun downloadArchiveItem(archiveItem: ArchiveItem) {
        if (!NetworkChecker.isNetworkAvailable(application)) {
            _itemStatusObservable.onNext(archiveItem)
            return
        }

        if (archiveItem.isDownloaded || archiveItem.isBeingDownloaded) {
            _itemStatusObservable.onNext(archiveItem)
        } else if (archiveItem.fileUrl != null && archiveItem.fileType == ArchiveItemType.AUDIO) {
            // The flag is set before dispatch, so a repeat call with the same instance takes the
            // already-in-progress branch.
            archiveItem.isBeingDownloaded = true
            downloadAudioFile(archiveItem)
        } else if (archiveItem.fileUrl != null && archiveItem.fileType == ArchiveItemType.DOCUMENT) {
            archiveItem.isBeingDownloaded = true
            downloadPdfFile(archiveItem)
        } else {
            archiveItem.isBeingDownloaded = true
            downloadImagesFile(archiveItem)
        }
    }

    /**
     * Reads the stored list, where true keeps only entries with isDownloaded set and false returns
     * every entry, including in-progress and failed ones. Every returned copy is marked with the
     * Free premium status.
     */
    fun loadDownloadedItems(withPdf: Boolean): List<ArchiveItem> {
        val listJsonString = getSharedPreferences()
            .getString(KEY_DOWNLOADED, "[]")
        // The TypeToken carries the List<ArchiveItem> element type, which Gson otherwise cannot
        // see because of type erasure.
        val type = object : TypeToken<List<ArchiveItem>>() {}.type

        return try {
            val allItems = gson.fromJson<List<ArchiveItem>>(listJsonString, type)
            when (withPdf) {
                true -> allItems.filter { it.isDownloaded }
                false -> allItems
            }.map { it.copyWith(premiumStatus = ArchiveItem.PremiumStatus.Free.instance) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Removes the stored entry with the same id and writes the list back. If no entry matches,
     * nothing is written.
     */
    fun removeItem(archiveItem: ArchiveItem) {
        val disposable = Completable.fromAction {
            val downloadedItems = loadDownloadedItems(false).toMutableList()
            val r = downloadedItems.find { it.id == archiveItem.id }

            if (r != null) {
                downloadedItems.remove(r)
                val jsonString = gson.toJson(downloadedItems)
                getSharedPreferences().edit().putString(KEY_DOWNLOADED, jsonString).commit()
            }
        }
            .subscribeOn(Schedulers.computation())
            .subscribe({ }, { Log.e(TAG, "removeItem()", it) })

        compositeDisposable.add(disposable)
    }

    /**
     * CompositeDisposable.clear disposes current work but leaves the container usable, so later
     * downloads can still be added.
     */
    fun clear() {
        compositeDisposable.clear()
    }

    private companion object {

        /**
         * Preferences key under which the JSON list of items is stored.
         */
        const val KEY_DOWNLOADED = "DOWNLOAD"

        private val TAG: String = ArchiveItemDownloader::class.java.simpleName

    }
}
