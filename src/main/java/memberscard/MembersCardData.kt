package memberscard

import newmembers.MemberItem
import uk.co.valroro.domain.members.list.MembersFragment

/** What a members card shows: its title (with the count), whether "see all" shows, the members, and what the list is. */
class MembersCardData(
    val titleRes: Int,
    val membersCount: Int,
    val showSeeAll: Boolean,
    val members: List<MemberItem>,
    val sharedId: String?,
    val memberType: MembersFragment.MemberType
)
