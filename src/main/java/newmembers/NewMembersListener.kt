package newmembers

import avatars.AvatarViewModel
import uk.co.valroro.widgets.wall.members.OpenMembersData

/** Hears a new members card: its list opened, or one member's avatar tapped. */
interface NewMembersListener {
    fun onMembersClicked(data: OpenMembersData)
    fun onAvatarClicked(avatarWidgetVm: AvatarViewModel)
}
