/*
 * Fills a notification row from one activity and reports taps on it. Seen and unseen items are
 * told apart by swapping which of two text views is visible and by showing a dot only for unseen
 * ones; both text views get the same text. The time label comes from getRelativeTime, which turns
 * the gap between happenedAt and now into a short string.
 */
package app.notifications

import android.view.View
import android.widget.ImageView
import images.ImageLoader
import org.joda.time.DateTime
import org.joda.time.Duration
import app.widget.click
import app.ui.setVisible
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.repository.activities.model.NotificationActivity
import uk.co.valroro.theme.widget.image.DImageView
import uk.co.valroro.theme.widget.text.DTextView
import uk.co.valroro.ui.VerifiedImageHolder
import app.paywall.ViewIds

class NotificationViewHolder(
        private val root: View,
        val onClick: (NotificationActivity, Int) -> Unit
) : BaseEndlessListViewHolder2<NotificationActivity, Void>(root) {

    override fun bindCustomView(element: NotificationActivity, extra: Void?) {
        super.bindCustomView(element, extra)

        root.findViewById<DImageView>(ViewIds.dot)
                .setVisible(!element.seen)
        root.findViewById<DTextView>(ViewIds.text)
                .setVisible(element.seen)
        root.findViewById<DTextView>(ViewIds.text_unread)
                .setVisible(!element.seen)

        // Fails when the image holder or its image view is missing
        val image = root.findViewById<VerifiedImageHolder>(ViewIds.image_holder)
        ImageLoader.load(element.imageUrl, image?.findViewById<ImageView>(ViewIds.image) as ImageView, element.userId)

        // Each bind starts a fresh counter that the click listener captures, so the first tap
        // after binding passes 0, the next 1, and so on.
        var k = 0
        root.click {
            onClick.invoke(element, k++)
        }

        root.findViewById<DTextView>(ViewIds.text_unread)
                .text = element.text
        root.findViewById<DTextView>(ViewIds.text)
                .text = element.text
        root.findViewById<DTextView>(ViewIds.time)
                .text = getRelativeTime(element.happenedAt)
    }

    fun getRelativeTime(date: DateTime): String {
        val duration = Duration(date, DateTime.now())
        // Branches apply in order, each only past those above: 90 seconds gives "1 min", 150
        // minutes gives "2 hours", and older items show a date, with the year only when it differs
        // from the current one. A happenedAt in the future makes the duration negative and so
        // gives "now".
        return when {
            duration.standardMinutes < 1 -> "now"
            duration.standardMinutes == 1L -> "1 min"
            duration.standardMinutes < 60 -> "${duration.standardMinutes} mins"
            duration.standardHours == 1L -> "1 hour"
            duration.standardHours < 24 -> "${duration.standardHours} hours"
            date.year != DateTime.now().year -> date.toString("d MMM YYYY")
            date.dayOfYear() != DateTime.now().dayOfYear() -> date.toString("d MMM")
            else -> ""
        }
    }
}
