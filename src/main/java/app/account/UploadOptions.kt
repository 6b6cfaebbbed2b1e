package app.account

import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.service.account.dto.CreateAvatarRequestDto
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileResultDto
import upload.UploadedFiles

/** What an avatar upload yields: the request that makes the uploaded file the avatar. */
class UploadOptions(var request: CreateAvatarRequestDto = CreateAvatarRequestDto()) : UploadedFiles {
    override fun addUploadedFile(file: UploadMediaFile, result: UploadMediaFileResultDto) {
        request = CreateAvatarRequestDto(result.key)
    }
}
