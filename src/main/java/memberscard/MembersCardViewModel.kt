/*
 * MembersCardViewModel holds one MembersCardData in LiveData. Each update method replaces it whole
 * with a title, a count, the members and the MemberType that the full list opened from the card
 * will show. All updates use postValue, so they may come from any thread, and updates posted in
 * quick succession may collapse to the last one. Taps are not handled here: openMembers and
 * onAvatarClicked pass straight to NewMembersListener.
 */
package memberscard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.viewmodel.Identifiable
import avatars.AvatarViewModel
import newmembers.MemberItem
import newmembers.NewMembersListener
import uk.co.valroro.domain.members.list.MembersFragment
import uk.co.valroro.lippert.R
import uk.co.valroro.widgets.wall.members.OpenMembersData

/** A wall's card of new members: a group's ([updateGroupMembers]) or the community's ([updateAppMembers]). */
class MembersCardViewModel(
    private val listener: NewMembersListener,
    private val groupKey: String?,
    override val id: String = "WALL_NEW_MEMBERS_" + groupKey
) : Identifiable {
    /**
     * Empty until the first update, so observers get nothing before one is posted.
     */
    private val members = MutableLiveData<MembersCardData>()

    fun members(): LiveData<MembersCardData>? = members

    /**
     * showSeeAll holds when totalCount exceeds the members given. For example, 12 in total with 5
     * items shows "see all", while 5 with 5 does not.
     */
    fun updateGroupMembers(groupKey: String, items: List<MemberItem>, totalCount: Int) =
        members.postValue(MembersCardData(R.string.new_members_in_group, totalCount, totalCount > items.size, items, groupKey, MembersFragment.MemberType.GROUP_NEW))

    /**
     * sharedId is null because the community's list has no group to name.
     */
    fun updateAppMembers(items: List<MemberItem>, totalCount: Int) =
        members.postValue(MembersCardData(R.string.new_members_in_app, totalCount, totalCount > items.size, items, null, MembersFragment.MemberType.APP_NEW))

    /** A group's admins, its members, or its newest members, as its information shows them. */
    fun setAdmins(groupKey: String, items: List<MemberItem>, totalCount: Int) =
        members.postValue(MembersCardData(R.string.group_admins, totalCount, totalCount > items.size, items, groupKey, MembersFragment.MemberType.ADMINS))

    fun setGroupMembers(groupKey: String, items: List<MemberItem>, totalCount: Int) =
        members.postValue(MembersCardData(R.string.group_members, totalCount, totalCount > items.size, items, groupKey, MembersFragment.MemberType.GROUP))

    /**
     * Gives the same card as updateGroupMembers, titled new_members_in_group with type GROUP_NEW.
     */
    fun setNewMembers(groupKey: String, items: List<MemberItem>, totalCount: Int) = updateGroupMembers(groupKey, items, totalCount)

    fun openMembers(event: OpenMembersData) = listener.onMembersClicked(event)

    fun onAvatarClicked(avatarWidgetVm: AvatarViewModel) = listener.onAvatarClicked(avatarWidgetVm)
}
