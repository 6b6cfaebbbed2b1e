package uk.co.valroro.widgets.wall.members

import uk.co.valroro.domain.members.list.MembersFragment

/** A members card's wish to open the full list: of which group (null: the community), under which title, and which kind. */
data class OpenMembersData(val groupKey: String?, val title: String?, val type: MembersFragment.MemberType)
