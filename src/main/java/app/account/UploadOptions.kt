package app.account

import uk.co.valroro.disciple.core.service.account.dto.CreateAvatarRequestDto

/** What an avatar upload yields: the request that makes the uploaded file the avatar. */
class UploadOptions(var request: CreateAvatarRequestDto = CreateAvatarRequestDto())
