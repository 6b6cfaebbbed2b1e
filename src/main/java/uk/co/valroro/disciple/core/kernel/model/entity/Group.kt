package uk.co.valroro.disciple.core.kernel.model.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.UserRole
import uk.co.valroro.disciple.core.kernel.model.value.LayoutType

/** A group of the community, with its wall, and the member's role in it. */
@Parcelize
data class Group(
    val id: String,
    val key: String? = null,
    val name: String? = null,
    val wallId: String? = null,
    val membership: String? = null,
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
    val layoutType: LayoutType? = null
) : Parcelable {
    /** Whether the member belongs to the group. */
    val isMember: Boolean get() = membership != null

    /** Whether the group's artists may set a post's options. */
    fun hasArtistRole() = artistRole

    companion object {
        /** Whether a wall's key names a hashtag's wall ("#" and the tag), which is followed rather than joined. */
        fun isGroupKey(key: String?) = key?.startsWith("#") == true
    }
}
