package uk.co.valroro.disciple.core.kernel.model.value

/** How the member stands to a group: a member of it, not one, or asking to join. */
enum class UserMembership { MEMBER, NOT_MEMBER, REQUESTED }
