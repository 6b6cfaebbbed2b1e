package uploadservice

/** The media uploads, as ServiceModule names them. */
typealias UploadService = upload.UploadService
