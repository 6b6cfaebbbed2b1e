package uploadbackend

import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileResultDto
import either.Either
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import postsbackend.MediaUploader
import uk.co.valroro.disciple.backend.service.upload.UploadServiceRetrofit
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileDto
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileTypeDto
import upload.UploadListener
import upload.UploadService
import upload.UploadedFiles
import java.io.ByteArrayOutputStream

/**
 * Uploads files one after another with the credentials that the backend hands out, reporting the
 * overall progress in percent. Any failure ends the upload with a Left.
 */
class UploadServiceImpl(
    private val mediaUploader: MediaUploader,
    private val uploadServiceRetrofit: UploadServiceRetrofit
) : UploadService {

    override fun <T : UploadedFiles> uploadFile(files: List<UploadMediaFile>, listener: UploadListener, options: T): Observable<Either<BasicError, T>> =
        uploadServiceRetrofit.retrieveUploadParameters()
            .map { parameters ->
                files.forEachIndexed { index, file ->
                    val dto = UploadMediaFileDto(
                        UploadMediaFileTypeDto.valueOf(file.type.name), file.fileName,
                        file.bytes?.let { bytes -> ByteArrayOutputStream(bytes.size).apply { write(bytes) } }
                    )
                    // a GIF or a live stream's recording is named, not uploaded: its name is its key
                    val result = if (file.bytes == null) UploadMediaFileResultDto("", null, file.fileName.orEmpty()) else mediaUploader.upload(parameters, dto) { progress ->
                        listener.onProgress((((index + progress) / files.size) * 100).toInt())
                    }.get()
                    options.addUploadedFile(file, result)
                }
                options
            }
            .toObservable()
            .subscribeOn(Schedulers.io())
            .map<Either<BasicError, T>> { Either.Right(it) }
            .onErrorReturn { Either.Left(BasicError(it)) }
}
