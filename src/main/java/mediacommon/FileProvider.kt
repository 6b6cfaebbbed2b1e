package mediacommon

import android.content.Context
import java.io.File
import java.io.IOException

/** New files for the camera to save into, in the app's cache. */
class FileProvider(private val context: Context) {
    enum class FileType(val extension: String) { IMAGE(".jpg"), VIDEO(".mp4") }

    /** A new empty file of the type, or null when none can be made. */
    fun fileFor(type: FileType): File? = try {
        val folder = File(context.cacheDir, "captures").apply { mkdirs() }
        File.createTempFile("capture_", type.extension, folder)
    } catch (e: IOException) {
        null
    }
}
