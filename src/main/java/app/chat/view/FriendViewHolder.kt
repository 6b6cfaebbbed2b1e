/*
 * Shows one Friend as a name and avatar row. A row click reports the bound friend with VIEW_CLICK,
 * and every bind hides both the approve and add-friend layouts.
 */
package app.chat.view

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import images.ImageLoader
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.lippert.R
import app.widget.bind

class FriendViewHolder(
    val rootView:View,
    val viewClick : (element: Friend, type:Int) -> Unit
) : BaseEndlessListViewHolder2<Friend, Void>(rootView) {

    private val memberName: TextView by lazy { rootView.findViewById<TextView>(R.id.group_info_member_name) }
    private val memberAvatar: ImageView by lazy { rootView.findViewById<ImageView>(R.id.group_info_member_avatar) }
    private val approveLayout: RelativeLayout by lazy { rootView.findViewById<RelativeLayout>(R.id.approveLayout) }
    private val addFriendLayout: RelativeLayout by lazy { rootView.findViewById<RelativeLayout>(R.id.addFriendLayout) }

    private var friend: Friend? = null


    /**
     * The click handler reads friend at click time, so a click before the first bind is ignored.
     */
    init { bind(rootView) { viewClick(friend ?: return@bind, VIEW_CLICK) } }
    /**
     * Binds the data to the view elements in the view holder from the
     * friend list.
     */
    override fun bindCustomView(element: Friend, metaData: Void?) {
        this.friend = element
        ImageLoader.load(element.avatar, memberAvatar, element.id.toLong(), 200f, ImageLoader.ContentKind.POST)
        memberName.text = element.displayName

        // Both layouts are hidden on every bind, so a recycled row never shows them.
        approveLayout.visibility = View.GONE
        addFriendLayout.visibility = View.GONE

    }

    companion object {
        const val VIEW_CLICK = 1
    }
}
