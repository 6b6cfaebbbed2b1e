package uk.co.valroro.disciple.core.kernel.model.entity

import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi

/** The signed-in member. */
data class Account(
    val id: String,
    val email: String? = null,
    val username: String? = null,
    val displayName: String? = null,
    val avatar: ImageFromApi? = null,
    val roleType: String? = null,
    val isSuperUser: Boolean = false,
    val isStaff: Boolean = false,
    val canGoLive: Boolean = false,
    val canSetPostOptions: Boolean = false,
    val groups: List<Group> = emptyList()
) {
    fun findGroup(groupId: String?): Group? = groups.firstOrNull { it.id == groupId }
}
