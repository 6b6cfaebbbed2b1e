/*
 * Binds Friend suggestions into mention rows and reports the tapped Friend through onClick.
 */
package mentions

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.widget.click
import app.paywall.ViewIds
import images.ImageLoader
import uk.co.valroro.disciple.core.kernel.model.entity.Friend

class FriendAdapter(val onClick: (Friend) -> Unit) : MentionListAdapter<Friend>() {
    override fun bindItem(itemView: View, nameDisplayable: Friend, position: Int) {
        itemView.findViewById<TextView>(ViewIds.userName).text = nameDisplayable.displayName
        // Rows are recycled, so the avatar is made visible again on every bind.
        itemView.findViewById<ImageView>(ViewIds.avatar).visibility = View.VISIBLE

        ImageLoader.load(nameDisplayable.avatar, itemView.findViewById<ImageView>(ViewIds.avatar),
                nameDisplayable.id.toLong(),
                150f)
        // Set anew on each bind, so a reused row reports its current friend.
        itemView.click { onClick(nameDisplayable) }
    }
}
