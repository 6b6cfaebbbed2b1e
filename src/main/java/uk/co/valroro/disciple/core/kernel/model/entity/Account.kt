package uk.co.valroro.disciple.core.kernel.model.entity

import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi

/** The signed-in member. */
data class Account(
    val id: String,
    @set:JvmName("assignEmail")
    var email: String? = null,
    val username: String? = null,
    val displayName: String? = null,
    val avatar: ImageFromApi? = null,
    val roleType: String? = null,
    val isSuperUser: Boolean = false,
    val isStaff: Boolean = false,
    val canGoLive: Boolean = false,
    val canSetPostOptions: Boolean = false,
    val groups: List<Group> = emptyList(),
    val agreedLegal: AgreedLegal? = null,
    val emailConfirmed: Boolean = true,
    /** The member's values of the community's profile fields. */
    val customValues: ArrayList<CustomValue> = arrayListOf()
) {
    /** The member's new address, once the backend has it. */
    fun setEmail(email: String) {
        this.email = email
    }

    /** The name that the member shows under. */
    val name: String? get() = displayName

    fun findGroup(groupId: String?): Group? = groups.firstOrNull { it.id == groupId }

    /** Whether the member may post on the group's wall: one of the groups that they belong to. */
    fun canPost(group: Group) = groups.any { it.id == group.id }

    /** Whether the member may choose how fans are told of their live streams (an artist's option). */
    fun isNotificationOptionsAllowed() = canGoLive
}

/** The versions of the legal documents that the member agreed to. */
class AgreedLegal(val termsConditionsVersion: Int = 0, val privacyPolicyVersion: Int = 0)
