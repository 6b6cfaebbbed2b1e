package app.groupmembers3

import android.view.View
import android.widget.TextView
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import uk.co.valroro.lippert.R

/** The action numbers that the members list's rows report: a tap on the member, accepting or declining their request. */
private const val OPEN = 0
private const val ACCEPT = 1
private const val DECLINE = 2

/** A heading between parts of the list. */
class DividerViewHolder(root: View, private val onClick: (GroupMemberItem, Int) -> Unit) : BaseEndlessListViewHolder<GroupMemberItem>(root, onClick) {
    override fun bind(element: GroupMemberItem) {
        itemView.findViewById<TextView>(R.id.divider_title).text = (element as GroupMemberItem.Divider).data
    }
}

/** A member's request to join: who asks, and, for who may manage the group, accept and decline. */
class ExtendedMemberViewHolder(root: View, private val onClick: (GroupMemberItem, Int) -> Unit) : BaseEndlessListViewHolder<GroupMemberItem>(root, onClick) {
    private var canManage = false

    fun setCanManage(canManage: Boolean) {
        this.canManage = canManage
    }

    override fun bind(element: GroupMemberItem) {
        val request = element as GroupMemberItem.FriendAction
        itemView.findViewById<TextView>(R.id.member_name).text = request.request.user.displayName
        itemView.setOnClickListener { onClick(element, OPEN) }
        listOf(R.id.accept_button to ACCEPT, R.id.decline_button to DECLINE).forEach { (id, action) ->
            itemView.findViewById<View>(id).apply {
                visibility = if (canManage) View.VISIBLE else View.GONE
                setOnClickListener { onClick(element, action) }
            }
        }
    }
}

/** A member: their name; a tap opens their profile. */
class ExtendedInfoViewHolder(root: View, private val onClick: (GroupMemberItem, Int) -> Unit) : BaseEndlessListViewHolder<GroupMemberItem>(root, onClick) {
    override fun bind(element: GroupMemberItem) {
        val member = element as GroupMemberItem.UserAction
        itemView.findViewById<TextView>(R.id.member_name).text = member.friend.displayName
        itemView.findViewById<View>(R.id.accept_button).visibility = View.GONE
        itemView.findViewById<View>(R.id.decline_button).visibility = View.GONE
        itemView.setOnClickListener { onClick(element, OPEN) }
    }
}
