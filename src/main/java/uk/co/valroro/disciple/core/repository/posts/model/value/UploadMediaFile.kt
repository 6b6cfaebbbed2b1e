package uk.co.valroro.disciple.core.repository.posts.model.value

import android.content.Context
import android.net.Uri

enum class UploadMediaFileType { IMAGE, VIDEO, GIF }

/** A file to upload: a photo or a video with its bytes, or a GIF chosen by its id. */
class UploadMediaFile(val type: UploadMediaFileType, val fileName: String?, val bytes: ByteArray?) {
    companion object {
        /** A GIF of the GIF search, by its address: nothing to upload. */
        fun createGif(url: String) = UploadMediaFile(UploadMediaFileType.GIF, url, null)

        /** The recording of a live stream, by the stream's id: nothing to upload. */
        fun createLiveStream(streamId: String) = UploadMediaFile(UploadMediaFileType.VIDEO, streamId, null)

        /** Reads the file's bytes from its address (a content or file Uri). */
        fun create(type: UploadMediaFileType, name: String?, path: Uri, context: Context) = UploadMediaFile(
            type, name, context.contentResolver.openInputStream(path)?.use { it.readBytes() }
        )
    }
}
