package upload

import either.Either
import io.reactivex.Observable
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileResultDto

/** Uploads media files; on success hands back the caller's options, told of each upload. */
interface UploadService {
    fun <T : UploadedFiles> uploadFile(files: List<UploadMediaFile>, listener: UploadListener, options: T): Observable<Either<BasicError, T>>
}

/** What a request needs of the files that were uploaded for it. */
interface UploadedFiles {
    fun addUploadedFile(file: UploadMediaFile, result: UploadMediaFileResultDto)
}

/** Hears how far an upload has got, in percent. */
interface UploadListener {
    fun onProgress(progress: Int)
}
