package mediaviewer

import android.app.Application
import android.content.Intent
import android.net.Uri
import javax.inject.Inject

/** Shares an address on Facebook: its share page, in the browser or Facebook's app. */
class InputMode @Inject constructor(private val application: Application) {
    fun share(url: String) = application.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(url)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
