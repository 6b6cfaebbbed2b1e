package upload

import either.Either
import io.reactivex.Observable
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile

/** Uploads media files; on success hands back the caller's options, completed with the uploads. */
interface UploadService {
    fun <T> uploadFile(files: List<UploadMediaFile>, listener: UploadListener, options: T): Observable<Either<BasicError, T>>
}

/** Hears how far an upload has got, in percent. */
interface UploadListener {
    fun onProgress(progress: Int)
}
