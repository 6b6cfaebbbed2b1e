package newmembers

import avatar.AvatarListener
import avatars.AvatarViewModel
import groups.FriendsWithTotalCount
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.domain.members.list.MembersFragment

/** A member on a members card: their name, and their avatar, whose tap goes to [avatarListener]. */
class MemberItem(val friend: Friend, val groupKey: String?, val type: MembersFragment.MemberType) {
    fun avatar(avatarListener: AvatarListener) = AvatarViewModel(avatarListener).apply { setUser(friend.id, null, null, null, false) }
}

/** The members of a page, as a members card shows them. */
fun FriendsWithTotalCount.toMemberItems(groupKey: String?, type: MembersFragment.MemberType) = members.map { MemberItem(it, groupKey, type) }
