package app.platform

import android.app.Activity
import android.content.Intent
import javax.inject.Inject

/** Shares a link through the apps that the member chooses. */
class ShareBuilder @Inject constructor() {
    fun share(url: String, title: CharSequence, activity: Activity) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title.toString())
            .putExtra(Intent.EXTRA_TEXT, url)
        activity.startActivity(Intent.createChooser(send, title))
    }
}
