package app.platform

import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import android.app.Activity
import android.content.Intent
import javax.inject.Inject

/** Shares a link through the apps that the member chooses. */
class ShareBuilder @Inject constructor() {
    /** A post's share link, with its author's name and its text. */
    fun share(author: String, text: CharSequence, activity: Activity, link: ShareLink) = share(link.url, author, activity, text)

    /** A post's address, under its author's name and its text. */
    fun share(url: String, author: CharSequence, activity: Activity, text: CharSequence) =
        share(url, if (text.isBlank()) author else "$author: $text", activity)

    fun share(url: String?, title: CharSequence, activity: Activity) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title.toString())
            .putExtra(Intent.EXTRA_TEXT, url)
        activity.startActivity(Intent.createChooser(send, title))
    }
}
