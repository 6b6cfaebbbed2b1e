package mediacommon

import android.content.Context
import android.net.Uri
import java.io.File

/** The content address through which another app may write a file of this app's. */
object FileUriProvider {
    fun uriFor(file: File, context: Context): Uri =
        androidx.core.content.FileProvider.getUriForFile(context, context.packageName + ".provider", file)
}
