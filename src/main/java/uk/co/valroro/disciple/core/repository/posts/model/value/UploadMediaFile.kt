package uk.co.valroro.disciple.core.repository.posts.model.value

import android.net.Uri

/** A file to upload: a photo, a video, or a GIF chosen by its id. */
class UploadMediaFile(val fileName: String?, val uri: Uri?)
