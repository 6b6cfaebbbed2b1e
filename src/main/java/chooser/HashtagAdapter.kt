/*
 * Fills the mention list's rows with hashtags: the tag goes in the name field and the avatar is
 * hidden.
 */
package chooser

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.paywall.ViewIds
import app.widget.click
import mentions.MentionListAdapter
import uk.co.valroro.disciple.core.service.posts.dto.HashtagDto

/** The hashtags that the chooser offers; the one tapped goes to [onClick]. */
class HashtagAdapter(val onClick: (HashtagDto) -> Unit) : MentionListAdapter<HashtagDto>() {
    override fun bindItem(itemView: View, item: HashtagDto, position: Int) {
        itemView.findViewById<TextView>(ViewIds.userName).text = item.text
        itemView.findViewById<ImageView>(ViewIds.avatar).visibility = View.GONE
        // The listener is set on every bind with the current item, so a reused row reports the
        // hashtag it shows now.
        itemView.click { onClick(item) }
    }
}
