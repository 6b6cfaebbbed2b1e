package uk.co.valroro.disciple.core.service.posts.dto

import java.io.ByteArrayOutputStream

enum class UploadMediaFileTypeDto { IMAGE, VIDEO, GIF }

/** A file's bytes on their way to the media store. */
class UploadMediaFileDto(val type: UploadMediaFileTypeDto, val fileName: String?, val baos: ByteArrayOutputStream?)

/** Where an uploaded file now lies. */
class UploadMediaFileResultDto(val fileId: String, val bucket: String?, val key: String)
