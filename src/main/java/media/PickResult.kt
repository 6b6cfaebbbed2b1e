package media

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/** A picture or video that the member picked from the device. */
class PickResult(context: Context, val uri: Uri) {
    val mimeType: String? = context.contentResolver.getType(uri)

    /** The file's name, as the app that holds it gives it. */
    val name: String? = DocumentFile.fromSingleUri(context, uri)?.name

    /** Whether the app that holds the file says what kind it is: one that does not can't be read. */
    val isValid: Boolean get() = mimeType != null

    /** The comment composer's names for the two above. */
    val displayName: String? get() = name
    val isSuccess: Boolean get() = isValid
}
