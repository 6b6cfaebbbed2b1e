package mentions

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.click.onViewClick
import app.ids.ViewIds
import app.images.ImageLoader
import uk.co.valroro.disciple.core.kernel.model.entity.Friend

class FriendAdapter(val onClick: (Friend) -> Unit) : MentionListAdapter<Friend>() {
    override fun bindItem(itemView: View, nameDisplayable: Friend, position: Int) {
        itemView.findViewById<TextView>(ViewIds.userName).text = nameDisplayable.displayName
        // The avatar is set visible on every bind, so a recycled row shows it whatever state it
        // was left in.
        itemView.findViewById<ImageView>(ViewIds.avatar).visibility = View.VISIBLE

        ImageLoader.loadAvatar(nameDisplayable.avatar, itemView.findViewById<ImageView>(ViewIds.avatar),
                nameDisplayable.id.toLong(),
                150f)
        // The click handler is replaced on each bind, so a recycled row reports the friend it
        // currently shows.
        itemView.onViewClick { onClick(nameDisplayable) }
    }
}
