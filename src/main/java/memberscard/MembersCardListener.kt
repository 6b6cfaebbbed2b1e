package memberscard

import avatars.AvatarViewModel
import uk.co.valroro.domain.members.list.MembersFragment

/** Hears a members card's list of members. */
interface MembersCardListener {
    fun onOpenMembers(sharedId: String?, type: MembersFragment.MemberType)
    fun onAvatarClicked(avatarWidgetVm: AvatarViewModel)
}
