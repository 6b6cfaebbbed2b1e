package media

import android.content.Context
import android.net.Uri

/** A picture or video that the member picked from the device. */
class PickResult(context: Context, val uri: Uri) {
    val mimeType: String? = context.contentResolver.getType(uri)
}
