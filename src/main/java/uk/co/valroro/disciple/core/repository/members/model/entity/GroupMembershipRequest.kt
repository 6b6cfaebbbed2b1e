package uk.co.valroro.disciple.core.repository.members.model.entity

import uk.co.valroro.disciple.core.kernel.model.entity.Friend

/** A member's request to join a group. */
data class GroupMembershipRequest(val id: String, val user: Friend)
