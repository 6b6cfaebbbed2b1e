package uk.co.valroro.feature.archive.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import app.account.AccountRepository
import domain.ArchiveItem
import app.archive.ArchiveItemType
import network.NetworkChecker
import app.network.RedirectHeadRequest

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import f5.j_2

import http.CompleteOnboardingResult

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URI

import sg.u_2

import vg.f_2
import vg.w_2
import vg.y_2

class ArchiveItemDownloader(
    private val application: Application,
    private val accountRepository: AccountRepository,
    private val redirectHeadRequest: RedirectHeadRequest,
    private val gsonBuilder: GsonBuilder,
    retrofit: u_2
) {

    private val gson: Gson = gsonBuilder.create()

    private val compositeDisposable = sd.b_2()

    private val _itemStatusObservable: pe.b_2<ArchiveItem> = pe.b_2.M0()
    val itemStatusObservable = _itemStatusObservable.m0()

    private val archiveService = retrofit.b(Api::class.java)

    interface Api {
        @w_2
        @f_2
        fun downloadFile(@y_2 url: String?): od.u_2<CompleteOnboardingResult>
    }

    private fun downloadAudioFile(archiveItem: ArchiveItem) {
        val downloadObservable = od.u_2.r(archiveItem)
            .z(oe.a_2.c())
            .t(oe.a_2.c())
            .s {
                // The in-progress state is saved before the transfer starts, and saved again at
                // the end or on error, so the stored list mirrors each step.
                archiveItem.isBeingDownloaded = true
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)
                archiveItem
            }
            .l { archiveService.downloadFile(it.fileUrl) }
            .s {
                downloadImages(archiveItem)
                // Audio files are named by item id, while PDFs are named by item name.
                val destinationFile = resolveDestinationFile(application.getExternalFilesDir("TrackDownloads4"),
                    archiveItem.itemIdValue)
                writeResponseBodyToDisk(destinationFile, it)
                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = true
                downloadItemToShared(archiveItem)
                archiveItem
            }
            .v {
                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)
                archiveItem
            }

        val disposable = downloadObservable.x(_itemStatusObservable::e, { Log.e(TAG, "downloadAudioFile()", it) })
        compositeDisposable.c(disposable)
    }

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
                .c()
                .D0(url)
                .g(j_2.a)
                .I0()
            lastLoadFailed = future.get() == null
        }
        return lastLoadFailed
    }

    private fun downloadImagesFile(archiveItem: ArchiveItem) {
        val downloadObservable = od.o_2.b0(archiveItem)
            .u0(oe.a_2.c())
            .g0(oe.a_2.c())
            .c0 {
                archiveItem.isBeingDownloaded = true
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)

                downloadImages(it)

                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = true
                downloadItemToShared(archiveItem)
                archiveItem
            }
            .k0 {
                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)
                archiveItem
            }

        val disposable = downloadObservable.q0(_itemStatusObservable::e, { Log.e(TAG, "downloadImagesFile()", it) })
        compositeDisposable.c(disposable)
    }

    private fun downloadItemToShared(archiveItem: ArchiveItem) {
        // Items that are not downloadable are never stored, so they never appear in
        // loadDownloadedItems.
        if (!archiveItem.isDownloadable) {
            return
        }

        // Read-modify-write of the whole list: an entry with the same id is replaced in place,
        // otherwise the item is appended. commit() writes synchronously on this background thread.
        val disposable = od.b_2
            .q {
                val itemsSaved = loadDownloadedItems(false)
                val objectToUpdate = itemsSaved.find { it.id == archiveItem.id }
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
            .z(oe.a_2.a())
            .x({ }, { Log.e(TAG, "downloadItemToShared()", it) })

        compositeDisposable.c(disposable)
    }

    private fun downloadPdfFile(archiveItem: ArchiveItem) {
        val downloadObservable = od.u_2.r(archiveItem)
            .z(oe.a_2.c())
            .t(oe.a_2.c())
            .s {
                archiveItem.isBeingDownloaded = true
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)
                it
            }
            .s {
                val uri = URI.create(archiveItem.fileUrl)
                // The final URL is resolved and kept on the item before the body is fetched, so
                // the stored entry records where the document was taken from.
                val redirectUrl = redirectHeadRequest.resolveRedirect(uri).toString()
                archiveItem.redirectedUrl = redirectUrl
                redirectUrl
            }
            .l { archiveService.downloadFile(it) }
            .s {
                downloadImages(archiveItem)
                val destinationFile = resolveDestinationFile(application.getExternalFilesDir("DocumentDownloads4"),
                    "${archiveItem.name}.pdf")
                writeResponseBodyToDisk(destinationFile, it)
                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = true
                downloadItemToShared(archiveItem)
                archiveItem
            }
            .v {
                archiveItem.isBeingDownloaded = false
                archiveItem.isDownloaded = false
                downloadItemToShared(archiveItem)
                archiveItem
            }
        val disposable = downloadObservable.x(_itemStatusObservable::e, { Log.e(TAG, "downloadPdfFile()", it) })
        compositeDisposable.c(disposable)
    }

    private fun getSharedPreferences(): SharedPreferences {
        // Downloads are stored in a separate preferences file per account. Calling this with no
        // active account throws, which surfaces through each caller's error handler.
        val accountId = accountRepository.getCurrentAccount()?.id
            ?: throw IllegalArgumentException("Trying to access the user session data, but there is no active session")

        return application.getSharedPreferences(application.packageName + "archive_shared" + accountId,
            Context.MODE_PRIVATE)
    }

    private fun resolveDestinationFile(baseDir: File?, fileName: String): File {
        val file = File(baseDir, fileName)
        // When baseDir is null, the file resolves against the working directory, and the check
        // uses that directory's canonical path.
        val basePath = (baseDir ?: File("")).canonicalPath
        // The trailing separator keeps a sibling folder that shares the prefix from passing: with
        // base "/d/Track", "/d/TrackX/a" is rejected. Canonical paths resolve "..", so a name like
        // "../x" is rejected too.
        if (!file.canonicalPath.startsWith(basePath + File.separator)) {
            throw IllegalArgumentException("Destination file is outside the download folder")
        }
        return file
    }

    /**
     * Returns false on any I/O failure; both streams are closed in every case.
     */
    private fun writeResponseBodyToDisk(destinationFile: File, body: CompleteOnboardingResult): Boolean {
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

    fun downloadArchiveItem(archiveItem: ArchiveItem) {
        // When offline, the item is re-emitted unchanged so observers still get a status update.
        if (!NetworkChecker.isNetworkAvailable(application)) {
            _itemStatusObservable.e(archiveItem)
            return
        }

        // A second request for an item already downloaded or in progress only re-emits it, so no
        // duplicate transfer starts.
        if (archiveItem.isDownloaded || archiveItem.isBeingDownloaded) {
            _itemStatusObservable.e(archiveItem)
        } else if (archiveItem.fileUrl != null && archiveItem.fileType == ArchiveItemType.AUDIO) {
            downloadAudioFile(archiveItem)
        } else if (archiveItem.fileUrl != null && archiveItem.fileType == ArchiveItemType.DOCUMENT) {
            downloadPdfFile(archiveItem)
        } else {
            downloadImagesFile(archiveItem)
        }
    }

    /**
     * With withPdf true, only finished downloads are returned; with false, in-progress and failed
     * entries are included as well.
     */
    fun loadDownloadedItems(withPdf: Boolean): List<ArchiveItem> {
        val listJsonString = getSharedPreferences()
            .getString(KEY_DOWNLOADED, "[]")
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

    fun removeItem(archiveItem: ArchiveItem) {
        val disposable = od.b_2.q {
            // Only the stored entry is dropped; this method deletes no files from disk.
            val downloadedItems = loadDownloadedItems(false).toMutableList()
            val r = downloadedItems.find { it.id == archiveItem.id }

            if (r != null) {
                downloadedItems.remove(r)
                val jsonString = gson.toJson(downloadedItems)
                getSharedPreferences().edit().putString(KEY_DOWNLOADED, jsonString).commit()
            }
        }
            .z(oe.a_2.a())
            .x({ }, { Log.e(TAG, "removeItem()", it) })

        compositeDisposable.c(disposable)
    }

    fun clear() {
        // Disposes all pending downloads and preference writes started by this instance.
        compositeDisposable.e()
    }

    private companion object {

        /**
         * This key holds the JSON array of ArchiveItem.
         */
        const val KEY_DOWNLOADED = "DOWNLOAD"

        private val TAG: String = ArchiveItemDownloader::class.java.simpleName

    }
}
