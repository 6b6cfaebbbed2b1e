package uk.co.valroro.disciple.core.kernel.model.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.MembershipType
import uk.co.valroro.disciple.core.kernel.model.value.UserMembership
import uk.co.valroro.disciple.core.kernel.model.value.UserRole
import uk.co.valroro.disciple.core.kernel.model.value.LayoutType

/** A group of the community, with its wall, and the member's role in it. */
@Parcelize
data class Group(
    val id: String,
    val key: String? = null,
    val name: String? = null,
    val wallId: String? = null,
    /** The member's standing in it (none: not a member). */
    var membership: UserMembership? = null,
    val isActive: Boolean = true,
    val isActivityFeed: Boolean = false,
    val isHidden: Boolean = false,
    val liveStreamEnabled: Boolean = false,
    val userRole: UserRole? = null,
    val artistRole: Boolean = false,
    val membersCount: Int = 0,
    val isPrivate: Boolean = false,
    val image: ImageFromApi? = null,
    /** Its wall shows its new members. */
    val isNewMembersVisible: Boolean = false,
    val layoutType: LayoutType? = null,
    /** Who may join it; none: public, or private where [isPrivate]. */
    val type: MembershipType? = null,
    val description: String? = null,
    val hasAdmins: Boolean = false,
    val hasNewMembers: Boolean = false
) : Parcelable {
    /** A wall that is not a group's (a hashtag's) shown as a group, as the immersive wall builds it. */
    constructor(id: String?, title: String?, membershipType: MembershipType, isDefault: Boolean, userMembership: UserMembership, isFeatured: Boolean, isMuted: Boolean) :
        this(id = id.orEmpty(), key = id, name = title, membership = userMembership, isPrivate = membershipType == MembershipType.PRIVATE)

    /** Whether the member belongs to the group. */
    val isMember: Boolean get() = membership == UserMembership.MEMBER

    val title: String? get() = name

    val membershipType: MembershipType get() = type ?: if (isPrivate) MembershipType.PRIVATE else MembershipType.PUBLIC

    val userMembership: UserMembership get() = membership ?: UserMembership.NOT_MEMBER

    /** Its wall may be sorted by its most liked posts. */
    val hottestSortEnabled: Boolean get() = true

    /** The member manages it. */
    val canManage: Boolean get() = userRole == UserRole.ADMIN

    /** Whether the group's artists may set a post's options. */
    fun hasArtistRole() = artistRole

    companion object {
        /** Whether a wall's key names a hashtag's wall ("#" and the tag), which is followed rather than joined. */
        fun isGroupKey(key: String?) = key?.startsWith("#") == true
    }
}
