package app.permission

import android.net.Uri
import java.io.File

/** A file that the camera saved, with the address it was given through. */
class FileResult(val file: File, val uri: Uri)
