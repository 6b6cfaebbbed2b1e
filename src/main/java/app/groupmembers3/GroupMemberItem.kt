package app.groupmembers3

import qh.BaseEndlessAdapter
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.repository.members.model.entity.GroupMembershipRequest

/** A row of a members list (open: the screen answers only the kinds that it acts on): a heading, a member, or a member's request to join the group. */
abstract class GroupMemberItem(val id: String, override val viewType: Int) : BaseEndlessAdapter.ListItem {
    class Divider(val data: String) : GroupMemberItem(data, 0)

    class FriendAction(val request: GroupMembershipRequest) : GroupMemberItem(request.id, 1)

    class UserAction(val friend: Friend) : GroupMemberItem(friend.id, 2)
}
